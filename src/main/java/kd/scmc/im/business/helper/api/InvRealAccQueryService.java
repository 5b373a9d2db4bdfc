/*
 * Answers available-stock queries against the real-time balance table. All balance rows are read,
 * and matches filters them in memory against the dimensions given under "data". Each kept row
 * becomes a map of dimension ids plus available quantities in the base, requested and second
 * units. idOf and same normalise request values so that a {"id": x} map, a plain value or a
 * collection of values can all be compared as strings.
 */
package kd.scmc.im.business.helper.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * 即时库存查询服务：按维度查询即时库存余额（im_inv_realbalance）的可用数量
 */
public class InvRealAccQueryService {

	/** 即时库存维度：查询参数名 -> 即时库存字段 */
	private static final String[][] DIMENSIONS = { { "org", "org" }, { "material", "material" },
			{ "invtype", "invtype" }, { "invstatus", "invstatus" }, { "ownertype", "ownertype" },
			{ "owner", "owner" }, { "keepertype", "keepertype" }, { "keeper", "keeper" },
			{ "warehouse", "warehouse" }, { "location", "location" }, { "auxpty", "auxpty" },
			{ "lotnum", "lotnum" }, { "project", "project" } };

	/**
	 * @param params {"data": {维度: {"id": 值或值集合} 或 文本值, unit, baseunit, unit2nd}}
	 * @return 每条即时库存一行：各维度id、avbbaseqty（可用基本数量）、avbbqty（按unit的可用数量）、avbbtndqty（第二单位可用数量）
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
		Map<String, Object> data = (Map<String, Object>) params.get("data");
		List<Map<String, Object>> result = new ArrayList<>(16);
		if (data == null) {
			return result;
		}
		StringBuilder selects = new StringBuilder("id,baseqty,lockbaseqty,qty2nd,baseunit,unit2nd");
		for (String[] dim : DIMENSIONS) {
			selects.append(',').append(dim[1]);
		}
		// No filter is passed; every balance row is fetched and filtered in Java.
		DynamicObjectCollection rows = QueryServiceHelper.query("im_inv_realbalance", selects.toString(), null);
		Object unit = idOf(data.get("unit"));
		for (DynamicObject row : rows) {
			if (!matches(row, data)) {
				continue;
			}
			Map<String, Object> res = new LinkedHashMap<>(32);
			for (String[] dim : DIMENSIONS) {
				// Reference values become their primary key so the result holds plain ids.
				res.put(dim[0], row.get(dim[1]) instanceof DynamicObject ? ((DynamicObject) row.get(dim[1])).getPkValue() : row.get(dim[1]));
			}
			// Available base quantity is on-hand minus locked, e.g. 10 − 4 = 6.
			BigDecimal avbbaseqty = row.getBigDecimal("baseqty").subtract(row.getBigDecimal("lockbaseqty"));
			res.put("baseunit", row.get("baseunit"));
			res.put("avbbaseqty", avbbaseqty);
			res.put("avbbqty", convert(row, avbbaseqty, unit));
			BigDecimal qty2nd = row.getBigDecimal("qty2nd");
			BigDecimal baseqty = row.getBigDecimal("baseqty");
			// Second-unit quantity is scaled by the available share at qty2nd's scale, e.g. 5.00 ×
			// 6 / 10 = 3.00. A zero base quantity returns qty2nd as is.
			res.put("avbbtndqty", baseqty.signum() == 0 ? qty2nd
					: qty2nd.multiply(avbbaseqty).divide(baseqty, qty2nd.scale(), RoundingMode.HALF_UP));
			result.add(res);
		}
		return result;
	}

	private static BigDecimal convert(DynamicObject row, BigDecimal baseqty, Object unit) {
		Object baseunit = row.get("baseunit");
		// With no requested unit, or one equal to the base unit, the base quantity is returned as
		// is.
		if (unit == null || baseunit == null || String.valueOf(unit).equals(String.valueOf(baseunit))) {
			return baseqty;
		}
		// A fresh cache map is passed, so rates are not reused across rows.
		BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv(row.getLong("material"), row.getLong("baseunit"),
				Long.valueOf(String.valueOf(unit)), new HashMap<>(4));
		// When no conversion exists, the base quantity is returned rather than zero.
		return rate == null ? baseqty : baseqty.multiply(rate);
	}

	private static boolean matches(DynamicObject row, Map<String, Object> data) {
		for (String[] dim : DIMENSIONS) {
			Object want = data.get(dim[0]);
			// Dimensions absent from the request do not constrain the match.
			if (want == null) {
				continue;
			}
			String have = row.getString(dim[1]);
			Object ids = idOf(want);
			if (ids instanceof Collection) {
				boolean any = false;
				for (Object id : (Collection<?>) ids) {
					// A collection matches when any element equals the row's value.
					any |= same(have, id);
				}
				if (!any) {
					return false;
				}
			} else if (!same(have, ids)) {
				return false;
			}
		}
		return true;
	}

	/** 维度值：{"id": 值} 取 id，文本值取自身 */
	private static Object idOf(Object want) {
		if (want instanceof Map) {
			return ((Map<?, ?>) want).get("id");
		}
		return want;
	}

	/** 空值与0视为同一维度值（未启用的维度） */
	private static boolean same(String have, Object want) {
		// Null, empty and "0" compare equal, so a request value 0 matches a row with no value.
		String w = want == null ? "" : String.valueOf(want);
		String h = have == null ? "" : have;
		if ("0".equals(w)) {
			w = "";
		}
		if ("0".equals(h)) {
			h = "";
		}
		return h.equals(w);
	}
}
