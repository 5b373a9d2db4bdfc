package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 匹配规则出库（旧逻辑）：分录按即时库存拆分到仓库、仓位、批次
 */
public class InvMatchingRuleOutHelper {

	private static final Log logger = LogFactory.getLog(InvMatchingRuleOutHelper.class);

	private InvMatchingRuleOutHelper() {
	}

	/**
	 * @param tbillEntrys       待出库分录
	 * @param orgPk             库存组织
	 * @param pagecachebfinvqty "true"时库存不足的行不出库并报错，否则不足部分保留在原行
	 * @param stockBFMap        倒冲平台记录（可为空）
	 * @param res               倒冲结果（可为空）
	 * @return success、result（匹配后的分录）、message
	 */
	public static Map<String, Object> invAccQueryForMatchingRule(DynamicObjectCollection tbillEntrys, Object orgPk,
			String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		Map<String, Object> result = new HashMap<>(4);
		DynamicObject bill = (DynamicObject) tbillEntrys.getParent();
		String billname = bill.getDataEntityType().getName();
		List<Map<String, Object>> matches = MatchingRuleOutNewHelper.getMatchingResultFromDynobj(billname, "billentry",
				"matchingruleout", bill, tbillEntrys);
		DynamicObjectCollection entry = new DynamicObjectCollection(tbillEntrys.getDynamicObjectType(), bill);
		StringBuilder message = new StringBuilder();
		CloneUtils cloneUtils = new CloneUtils(false, false);
		for (int i = 0; i < tbillEntrys.size(); i++) {
			DynamicObject row = tbillEntrys.get(i);
			Map<String, Object> match = matches.get(i);
			String errMsg = (String) match.get("errMsg");
			if (errMsg != null && !errMsg.isEmpty()) {
				message.append(errMsg);
				continue;
			}
			BigDecimal plusQty = (BigDecimal) match.get("plusQty");
			if (plusQty.signum() > 0 && "true".equals(pagecachebfinvqty)) {
				String msg = String.format("物料%s库存不足，短缺数量%s。", match.get("materialname"), plusQty);
				message.append(msg);
				if (res != null) {
					StockBackFlushUtils.setErr(row, res, stockBFMap, msg);
				}
				continue;
			}
			BigDecimal rate = row.getBigDecimal("qty").signum() == 0 ? BigDecimal.ONE
					: row.getBigDecimal("baseqty").divide(row.getBigDecimal("qty"), 10, BigDecimal.ROUND_HALF_UP);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> infos = (List<Map<String, Object>>) match.get("entryInfo");
			for (Map<String, Object> info : infos) {
				DynamicObject newRow = (DynamicObject) cloneUtils.clone(row);
				newRow.set("id", info.get("entryId"));
				newRow.set("qty", info.get("qty"));
				newRow.set("baseqty", ((BigDecimal) info.get("qty")).multiply(rate).setScale(
						row.getBigDecimal("baseqty").scale(), BigDecimal.ROUND_HALF_UP));
				newRow.set("warehouse", info.get("warehouse"));
				newRow.set("location", info.get("location"));
				newRow.set("lotnumber", info.get("lotnumber"));
				entry.add(newRow);
			}
			if (plusQty.signum() > 0) {
				DynamicObject rest = (DynamicObject) cloneUtils.clone(row);
				rest.set("qty", plusQty);
				rest.set("baseqty", plusQty.multiply(rate).setScale(row.getBigDecimal("baseqty").scale(),
						BigDecimal.ROUND_HALF_UP));
				if (!infos.isEmpty()) {
					rest.set("id", 0L);
				}
				entry.add(rest);
			}
		}
		logger.info("匹配规则出库结果：" + entry.size() + "行，" + message);
		result.put("success", message.length() == 0 || !entry.isEmpty());
		result.put("result", entry);
		result.put("message", message.toString());
		return result;
	}
}
