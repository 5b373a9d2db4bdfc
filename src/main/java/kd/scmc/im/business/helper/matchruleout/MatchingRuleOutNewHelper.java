/*
 * Allocates real-time stock to bill rows for outbound matching. Configurations from
 * MatchingRuleOutHandler supply the sort order of stock rows. Each row then takes base quantity
 * from balances with the same organization and material master, limited to any warehouse, location
 * or lot already on the row. A map of consumed quantity is shared across rows, so a later row only
 * sees what earlier rows left. Each row yields a result map with the allocation lines and the
 * shortfall.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出库匹配规则：按即时库存为分录匹配仓库、仓位、批次
 */
public class MatchingRuleOutNewHelper {

	private MatchingRuleOutNewHelper() {
	}

	/**
	 * 按单据的匹配规则，为每行分录按即时库存（同组织、物料，分录已有仓库/仓位/批次时同值）依次分配数量。
	 *
	 * @return 每行一个结果：errMsg（仅出错时）、qty（需求数量）、plusQty（短缺数量）、materialname、materialmasterid、
	 *         entryInfo（分配结果：entryId、qty、baseqty、warehouse、location、lotnumber；首条沿用分录id）
	 */
	public static List<Map<String, Object>> getMatchingResultFromDynobj(String formId, String entryKey,
			String fieldKey, DynamicObject bill, DynamicObjectCollection rows) {
		List<Map<String, Object>> results = new ArrayList<>(rows.size());
		String orderBy = "id";
		// Each configuration with a non-empty orderby replaces the previous one, so the last such
		// configuration decides the order; "id" is the default.
		for (DynamicObject cfg : MatchingRuleOutHandler.getInvQueryCfgs(formId, entryKey, fieldKey).values()) {
			if (!cfg.getString("orderby").isEmpty()) {
				orderBy = cfg.getString("orderby");
			}
		}
		DynamicObject org = bill.getDynamicObject("org");
		// 同一库存被多行分配时扣减剩余可用
		Map<Object, BigDecimal> used = new HashMap<>(16);
		for (DynamicObject row : rows) {
			Map<String, Object> res = new LinkedHashMap<>(8);
			DynamicObject material = row.getDynamicObject("material");
			DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
			BigDecimal qty = row.getBigDecimal("qty");
			res.put("qty", qty);
			// Rows without a material master, or a bill without an organization, get only qty and
			// errMsg; no stock is touched.
			if (master == null || org == null) {
				res.put("errMsg", String.format("第%s行物料或库存组织为空。", row.getInt("seq")));
				results.add(res);
				continue;
			}
			res.put("materialname", master.getString("name"));
			res.put("materialmasterid", master.getPkValue());
			BigDecimal baseqty = row.getBigDecimal("baseqty");
			// 数量/基本数量之比，用于把分配的基本数量换回数量
			BigDecimal ratio = baseqty.signum() == 0 || baseqty.compareTo(qty) == 0 ? BigDecimal.ONE : qty.divide(baseqty, 10, RoundingMode.HALF_UP);
			List<QFilter> filters = new ArrayList<>(4);
			filters.add(new QFilter("org", "=", org.getPkValue()));
			filters.add(new QFilter("material", "=", master.getPkValue()));
			filters.add(new QFilter("baseqty", ">", 0));
			for (String dim : new String[] { "warehouse", "location" }) {
				if (row.getDynamicObject(dim) != null) {
					filters.add(new QFilter(dim, "=", row.getDynamicObject(dim).getPkValue()));
				}
			}
			String rowLot = row.getString("lotnumber");
			if (rowLot != null && !rowLot.isEmpty()) {
				filters.add(new QFilter("lotnum", "=", rowLot));
			}
			DynamicObjectCollection invs = QueryServiceHelper.query("im_inv_realbalance",
					"id,warehouse,location,lotnum,baseqty,lockbaseqty", filters.toArray(new QFilter[0]), orderBy);
			// Allocation works in base units. A row with baseqty 0 allocates nothing.
			BigDecimal need = baseqty;
			List<Map<String, Object>> entryInfo = new ArrayList<>(4);
			for (DynamicObject inv : invs) {
				if (need.signum() <= 0) {
					break;
				}
				// Available stock is on-hand minus locked minus what earlier rows already took
				// from the same balance id.
				BigDecimal avb = inv.getBigDecimal("baseqty").subtract(inv.getBigDecimal("lockbaseqty"))
						.subtract(used.getOrDefault(inv.get("id"), BigDecimal.ZERO));
				if (avb.signum() <= 0) {
					continue;
				}
				// For example, available 5 and need 8 takes 5 and leaves need 3 for the next
				// balance.
				BigDecimal take = avb.min(need);
				used.merge(inv.get("id"), take, BigDecimal::add);
				need = need.subtract(take);
				Map<String, Object> info = new LinkedHashMap<>(8);
				// The first line keeps the row's own id; each further line gets a newly generated
				// id for the entry, as it will become a split row.
				info.put("entryId", entryInfo.isEmpty() ? row.getPkValue() : ORM.create().genLongIds(formId + "." + entryKey, 1)[0]);
				info.put("qty", take.multiply(ratio));
				info.put("baseqty", take);
				info.put("warehouse", inv.get("warehouse"));
				info.put("location", inv.get("location"));
				info.put("lotnumber", inv.getString("lotnum"));
				entryInfo.add(info);
			}
			// Shortfall converted back to row units; zero when stock covered the row.
			res.put("plusQty", need.multiply(ratio));
			res.put("entryInfo", entryInfo);
			results.add(res);
		}
		return results;
	}
}
