/*
 * An audit-only validator that picks out manually added rows not yet bound to an order entry and
 * looks up the product type of the order entry each such row hangs under. It reports rows that are
 * main products themselves, and rows whose parent entry is not a main product.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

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
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

/**
 * 完工入库单联副产品校验：审核时，手工新增且尚未回写到生产工单的行只能是联产品或副产品（非主产品C），
 * 且须挂在生产工单的主产品行下（行上的生产工单分录为主产品行）
 */
public class ManuFactureorderInwarehsJoinProductValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!"audit".equals(getOperateKey())) {
			return;
		}
		Set<Long> parentEntryIds = new HashSet<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
				// Only new rows contribute ids, so bills without such rows return before any
				// query.
				if (isNewJoinRow(entry)) {
					parentEntryIds.add(entry.getLong("manuentryid"));
				}
			}
		}
		if (parentEntryIds.isEmpty()) {
			return;
		}
		// 工单分录id -> 产品类型
		Map<Long, String> productTypes = new HashMap<>(16);
		QFilter filter = new QFilter("treeentryentity.id", "in", parentEntryIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntryProductType",
				GetEntityNameHelper.getOrderEntityName(dataEntities), "treeentryentity.id,treeentryentity.producttype",
				new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				productTypes.put(row.getLong("treeentryentity.id"), row.getString("treeentryentity.producttype"));
			}
		}
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObjectCollection entrys = dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
			for (int j = 0; j < entrys.size(); j++) {
				DynamicObject entry = entrys.get(j);
				if (!isNewJoinRow(entry)) {
					continue;
				}
				// At most one error is raised per row: a row that is itself type C is reported
				// only for that, and the parent check applies to every other type.
				if ("C".equals(entry.getString("producttype"))) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%s行手工新增的分录只能是联产品或副产品。", "ManuFactureorderInwarehsJoinProductValidator_0",
							"scmc-mm-mdc"), j + 1));
				} else if (!"C".equals(productTypes.get(entry.getLong("manuentryid")))) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%s行联副产品对应的生产工单分录不是主产品行，审核失败。", "ManuFactureorderInwarehsJoinProductValidator_1",
							"scmc-mm-mdc"), j + 1));
				}
			}
		}
	}

	/** 手工新增且尚未回写为工单分录（无工单分录行号）的行 */
	private boolean isNewJoinRow(DynamicObject entry) {
		return entry.getBoolean("isadd") && StringUtils.isEmpty(entry.getString("manuentry"));
	}
}
