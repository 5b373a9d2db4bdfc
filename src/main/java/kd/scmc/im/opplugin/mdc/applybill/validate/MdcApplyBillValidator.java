/*
 * Audit validator that rejects an apply bill when a row taken from a prop_mftstock bill points to
 * a stock bill that is not in status C. It first gathers the mainbillentryid of those rows across
 * all bills, then fetches the matching stock bills in one call through MftReqOutBillUtil. It then
 * checks each row and adds an error to the bill for every failing row, so a bill with two such
 * rows gets two messages. The work runs inside a trace span that is closed on every exit; if
 * closing fails after an exception, that failure is attached to the exception as suppressed.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 审核校验
 */
public class MdcApplyBillValidator extends AbstractValidator {

	@Override
	public void validate() {
		TraceSpan span = Tracer.create("MFTReqOutBillValidator", "validate");
		Throwable throwable = null;
		try {
			// A set, so an id shared by several rows or bills is looked up only once.
			Set<Long> propMainBillEntryId = new HashSet<>(16);
			for (int i = 0; i < this.dataEntities.length; i++) {
				DynamicObject obj = this.dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// Only rows whose source entity is prop_mftstock are collected; rows from any
					// other source are never checked.
					if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {
						propMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
					}
				}
			}

			// Returns stock data keyed by entry id as a string, which is why each row's
			// mainbillentryid is read with getString below.
			Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(
					propMainBillEntryId, "prop_mftstock");

			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = this.dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
					if (null != stockObj) {
						// A matching map entry alone is not enough: the row's id must also be in
						// the prop_mftstock set. A row from another source entity that happens to
						// share an id is therefore not flagged.
						if (propMainBillEntryId.contains(Long.parseLong(entryObj.getString("mainbillentryid")))
								&& !"C".equals(stockObj.get("billstatus"))) {
							String errorMessage = String.format(
									ResManager.loadKDString("对应的流程用料清单未审核，审核失败。",
											"MFTReqOutBillValidator_25", "scmc-mm-mdc", new Object[0]));
							addErrorMessage(this.dataEntities[i], errorMessage);
						}
					}

				}
			}
		} catch (Throwable caught) {
			// The caught exception is kept so the finally block can attach a failure to close the
			// span to it, and it is then rethrown unchanged.
			throwable = caught;
			throw caught;
		} finally {
			if (span != null)
				if (throwable != null) {
					try {
						span.close();
					} catch (Throwable paramThrowable1) {
						throwable.addSuppressed(paramThrowable1);
					}
				} else {
					span.close();
				}
		}
	}

	/**
	 * 验证流程用料
	 */
	private void checkAudit(Set<Long> propMainBillEntryId, Map<String, Map<String, String>> mftOrder) {
		// 获取流程用料单
		Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(
				propMainBillEntryId, "prop_mftstock");
		// Applies the same rule as validate, using the caller's id set: a row fails when its id is
		// in the set and its stock bill is not in status C.
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
				if (null != stockObj) {
					if (propMainBillEntryId.contains(Long.parseLong(entryObj.getString("mainbillentryid")))
							&& !"C".equals(stockObj.get("billstatus"))) {
						String errorMessage = String.format(ResManager.loadKDString("对应的流程用料清单未审核，审核失败。",
								"MFTReqOutBillValidator_25", "scmc-mm-mdc", new Object[0]));
						addErrorMessage(this.dataEntities[i], errorMessage);
					}
				}

			}
		}
	}

	/**
	 * 获取流程相关数据，按分录id分组
	 */
	private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
		// Queries the given entity for bills whose tree entry id is in manuEntryId. Returns one
		// string map per tree entry, keyed by that entry's id; the header id, billno and
		// billstatus are repeated in each entry's map.
		String algoKey = "queryMftOrder";
		String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,"
				+ "treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,"
				+ "treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty,"
				+ "treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus";
		Map<String, Map<String, String>> map = new HashMap<>(256);
		// An "in" filter on the tree entry id, so one query covers every id in the set.
		QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[] { qFilter }, "");
		Throwable throwable = null;
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> rowMap = new HashMap<>(16);
				rowMap.put("id", row.getString("id"));
				rowMap.put("billno", row.getString("billno"));
				rowMap.put("billstatus", row.getString("billstatus"));
				rowMap.put("treeentryentity.id", row.getString("treeentryentity.id"));
				rowMap.put("bizstatus", row.getString("treeentryentity.bizstatus"));
				rowMap.put("planstatus", row.getString("treeentryentity.planstatus"));
				rowMap.put("seq", row.getString("treeentryentity.seq"));
				// Keyed by the tree entry id as a string, the same way the stock map is keyed in
				// validate.
				map.put(row.getString("treeentryentity.id"), rowMap);
			}
		} catch (Throwable caught) {
			throwable = caught;
			throw caught;
		} finally {
			// The data set is closed on every exit. A failure to close after an exception is added
			// to that exception as suppressed, so the original error is not lost.
			if (dataSet != null)
				if (throwable != null) {
					try {
						dataSet.close();
					} catch (Throwable paramThrowable1) {
						throwable.addSuppressed(paramThrowable1);
					}
				} else {
					dataSet.close();
				}
		}
		return map;
	}

}
