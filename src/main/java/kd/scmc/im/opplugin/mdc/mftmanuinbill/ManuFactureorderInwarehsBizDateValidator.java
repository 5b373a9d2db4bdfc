/*
 * An audit-only validator that first gathers every production order entry referenced by the bills.
 * One dataset query on the order entity reads each entry's bill number, sequence and release time.
 * Each bill's biztime is then checked against those release times.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 完工入库单业务日期校验：审核时业务日期必录，且不能早于对应生产工单分录的下达日期
 */
public class ManuFactureorderInwarehsBizDateValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!"audit".equals(getOperateKey())) {
			return;
		}
		Set<Long> manuEntryIds = new HashSet<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
				manuEntryIds.add(entry.getLong("manuentryid"));
			}
		}
		// 工单分录id -> [工单编号, 分录行号, 下达日期]
		Map<Long, Object[]> orderEntrys = new HashMap<>(16);
		// With no entry ids the query is skipped and the map stays empty, so every row check below
		// is skipped too.
		if (!manuEntryIds.isEmpty()) {
			QFilter filter = new QFilter("treeentryentity.id", "in", manuEntryIds);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntryTransmitTime",
					GetEntityNameHelper.getOrderEntityName(dataEntities),
					"billno,treeentryentity.id,treeentryentity.seq,treeentryentity.transmittime", new QFilter[] { filter }, "")) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					orderEntrys.put(row.getLong("treeentryentity.id"), new Object[] { row.getString("billno"),
							row.getString("treeentryentity.seq"), row.getDate("treeentryentity.transmittime") });
				}
			}
		}
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject bill = dataEntities[i].getDataEntity();
			Date biztime = bill.getDate("biztime");
			// A missing biztime yields a single error for the bill and skips its rows, since there
			// is nothing to compare.
			if (biztime == null) {
				addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写业务日期。",
						"ManuFactureorderInwarehsBizDateValidator_0", "scmc-mm-mdc"));
				continue;
			}
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (int j = 0; j < entrys.size(); j++) {
				Object[] orderEntry = orderEntrys.get(entrys.get(j).getLong("manuentryid"));
				// Rows whose order entry was not found, or has no release time, are not checked.
				if (orderEntry == null || orderEntry[2] == null) {
					continue;
				}
				// 下达日期取当天零点，同一天下达并入库不报错
				if (biztime.before(DateUtils.getDayStartTime((Date) orderEntry[2]))) {
					// The message gives the 1-based row position plus the order's bill number and
					// entry sequence, taken from indexes 0 and 1 of the cached array.
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%1$s行分录的业务日期早于生产工单“%2$s”第%3$s行的下达日期，审核失败。",
							"ManuFactureorderInwarehsBizDateValidator_1", "scmc-mm-mdc"), j + 1, orderEntry[0], orderEntry[1]));
				}
			}
		}
	}

}
