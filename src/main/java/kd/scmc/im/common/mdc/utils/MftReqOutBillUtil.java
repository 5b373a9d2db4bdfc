/*
 * Runs read-only queries on material lists, production orders, change bills and report bills, and
 * turns each result row into a plain map keyed by an entry or bill id. Every query method returns
 * an empty collection at once for a null or empty id set, and closes its DataSet when done. Rows
 * are read field by field from fixed selector arrays. For getOrderById and
 * getStockByOrderEntryIdV1, toMap and its two patterns coerce values by field-name suffix, so
 * callers get BigDecimal, Boolean, Integer or Long without null checks. getPrecisionaccount turns
 * a unit's stored rounding code into a BigDecimal rounding mode.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 领料出库单相关查询
 */
public class MftReqOutBillUtil {

	/**
	 * Selected after stockentry.id and copied into each row map as raw values, with no type
	 * coercion.
	 */
	private static final String[] MFT_STOCK_FIELDS = { "billno", "billstatus", "stockentry.seq",
			"stockentry.actissueqty", "stockentry.rejectedqty", "stockentry.feedingqty", "stockentry.useqty",
			"stockentry.overissuecontrl", "stockentry.iscannegative", "transactiontypeid.isreturn",
			"transactiontypeid.returncontrol" };

	/**
	 * 按用料清单分录id查询用料清单，按分录id（字符串）分组
	 */
	public static Map<String, Map<String, Object>> getMftStockByMainBillEntryIds(Set<Long> mainBillEntryIds,
			String entity) {
		Map<String, Map<String, Object>> map = new HashMap<>(16);
		if (mainBillEntryIds == null || mainBillEntryIds.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("stockentry.id", "in", mainBillEntryIds);
		// stockentry.id is prepended to the selector so it can serve as the map key without being
		// copied into the row map.
		DataSet dataSet = QueryServiceHelper.queryDataSet("queryMftStockByEntryIds", entity,
				"stockentry.id," + String.join(",", MFT_STOCK_FIELDS), new QFilter[] { filter }, "");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> rowMap = new HashMap<>(16);
				for (String field : MFT_STOCK_FIELDS) {
					rowMap.put(field, row.get(field));
				}
				// Keyed by the entry id as text; a second row for the same entry would replace the
				// first.
				map.put(row.getString("stockentry.id"), rowMap);
			}
		} finally {
			// The DataSet is closed even when reading a row throws.
			dataSet.close();
		}
		return map;
	}

	/**
	 * 按用料清单id查询用料清单单据状态及事务类型是否回写投料数量，按单据id（字符串）分组
	 */
	public static Map<String, Map<String, String>> getMftStockByIds(Set<Long> ids, String entity) {
		Map<String, Map<String, String>> map = new HashMap<>(16);
		if (ids == null || ids.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("id", "in", ids);
		// The transaction type flag is selected under the alias transactiontypeisupdatestock,
		// which is the column name read back below.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMftStockByIds", entity,
				"id,billno,billstatus,transactiontypeid.isupdatestock transactiontypeisupdatestock",
				new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> rowMap = new HashMap<>(8);
				rowMap.put("id", row.getString("id"));
				rowMap.put("billno", row.getString("billno"));
				rowMap.put("billstatus", row.getString("billstatus"));
				// The Boolean is stored as the text "true" or "false" so the row fits a map of
				// strings.
				rowMap.put("transactiontypeisupdatestock", String.valueOf(row.getBoolean("transactiontypeisupdatestock")));
				map.put(row.getString("id"), rowMap);
			}
		}
		return map;
	}

	/**
	 * 按用料清单id查询未审核的用料清单变更单，按变更的用料清单id（字符串）分组
	 */
	public static Map<String, Map<String, String>> getXmftStockByStockId(Set<Long> stockIds, String entity) {
		Map<String, Map<String, String>> map = new HashMap<>(16);
		if (stockIds == null || stockIds.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("stockentry.stockid", "in", stockIds);
		// Bills in status C are left out, so only change bills in any other status come back.
		filter.and(new QFilter("billstatus", "<>", "C"));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryXmftStockByStockId", entity,
				"billno,stockentry.stockid", new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> rowMap = new HashMap<>(4);
				rowMap.put("billno", row.getString("billno"));
				rowMap.put("stockentry.stockid", row.getString("stockentry.stockid"));
				// When several such change bills touch the same material list, the last row read
				// holds the key.
				map.put(row.getString("stockentry.stockid"), rowMap);
			}
		}
		return map;
	}

	/**
	 * 按生产工单分录id查询未审核的工单变更单，按变更的工单分录id（字符串）分组
	 */
	public static Map<String, Map<String, String>> getXmftOrderByManuEntryId(Set<String> manuEntryIds,
			String entity) {
		Map<String, Map<String, String>> map = new HashMap<>(16);
		if (manuEntryIds == null || manuEntryIds.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("treeentryentity.srcbillentryid", "in", manuEntryIds);
		filter.and(new QFilter("billstatus", "<>", "C"));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryXmftOrderByManuEntryId", entity,
				"billno,treeentryentity.srcbillentryid", new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> rowMap = new HashMap<>(4);
				rowMap.put("billno", row.getString("billno"));
				rowMap.put("treeentryentity.srcbillentryid", row.getString("treeentryentity.srcbillentryid"));
				// Keyed by the source order entry id as text; later rows for the same entry
				// replace earlier ones.
				map.put(row.getString("treeentryentity.srcbillentryid"), rowMap);
			}
		}
		return map;
	}

	/**
	 * Coerced by toMap: the qty fields and inwarmax become BigDecimal, iscontrolqty and
	 * iswarehousingpick become Boolean, and id, treeentryentity.id and materielmasterid become
	 * Long.
	 */
	private static final String[] ORDER_FIELDS = { "id", "billno", "billstatus", "treeentryentity.id",
			"treeentryentity.seq", "treeentryentity.producttype", "treeentryentity.bizstatus",
			"treeentryentity.iscontrolqty", "treeentryentity.inwarmax", "treeentryentity.quainwaqty",
			"treeentryentity.unquainwaqty", "treeentryentity.scrinwaqty", "treeentryentity.waitcheckqty",
			"transactiontype.iswarehousingpick", "transactiontype.warehouscontrol", "treeentryentity.planstatus",
			"treeentryentity.materielmasterid" };

	/**
	 * The precision field becomes Integer, the qty fields and fixscrap become BigDecimal,
	 * isbulkmaterial, iskeypart and isconsiderloss become Boolean, and orderentryid and
	 * stockentry.id become Long; precisionaccount stays raw until getStockByOrderEntryIdV1
	 * converts it.
	 */
	private static final String[] STOCK_V1_FIELDS = { "orderentryid", "baseqty", "billno", "stockentry.id",
			"stockentry.seq", "stockentry.materialid.masterid.number", "stockentry.materialid.masterid.name",
			"stockentry.materialunitid.precision", "stockentry.materialunitid.precisionaccount",
			"stockentry.actissueqty", "stockentry.rejectedqty", "stockentry.feedingqty", "stockentry.qtytype",
			"stockentry.overissuecontrl", "stockentry.fixscrap", "stockentry.demandqty", "stockentry.lackraitioqty",
			"stockentry.issuemode", "stockentry.isbackflush", "stockentry.isbulkmaterial", "stockentry.iskeypart",
			"transactiontypeid.isconsiderloss", "transactiontypeid.warehousrang" };

	/**
	 * 按订单id查询订单分录，按订单分录id分组；数量字段为空时取0，开关字段为空时取false
	 */
	public static Map<Long, Map<String, Object>> getOrderById(Set<Long> orderIds, String orderEntity) {
		Map<Long, Map<String, Object>> map = new HashMap<>(16);
		if (orderIds == null || orderIds.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("id", "in", orderIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderById", orderEntity,
				String.join(",", ORDER_FIELDS), new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Keyed by the order entry id, so one order yields one map per tree entry, each
				// also carrying the header fields.
				map.put(row.getLong("treeentryentity.id"), toMap(row, ORDER_FIELDS));
			}
		}
		return map;
	}

	/**
	 * 按订单分录id查询用料清单分录，每个用料清单分录一行
	 */
	public static List<Map<String, Object>> getStockByOrderEntryIdV1(Set<Long> orderEntryIds, String entity) {
		List<Map<String, Object>> list = new ArrayList<>(16);
		if (orderEntryIds == null || orderEntryIds.isEmpty()) {
			return list;
		}
		QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryStockByOrderEntryIdV1", entity,
				String.join(",", STOCK_V1_FIELDS), new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Map<String, Object> rowMap = toMap(dataSet.next(), STOCK_V1_FIELDS);
				// Stored as text for getPrecisionaccount; a null value becomes the string "null",
				// which that method maps to half-up rounding.
				rowMap.put("stockentry.materialunitid.precisionaccount",
						String.valueOf(rowMap.get("stockentry.materialunitid.precisionaccount")));
				// Kept as a list because one order entry can have several material list entries
				// and every row is kept.
				list.add(rowMap);
			}
		}
		return list;
	}

	/**
	 * 按入库单分录id查询关联的汇报单据：汇报分录id -> 入库单分录id
	 */
	public static Map<Long, Long> querySfcReportByEntryId(Set<Long> entryIds, String entity) {
		Map<Long, Long> map = new HashMap<>(16);
		if (entryIds == null || entryIds.isEmpty()) {
			return map;
		}
		QFilter filter = new QFilter("sumentry.manuinbillentryid", "in", entryIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("querySfcReportByEntryId", entity,
				"sumentry.id,sumentry.manuinbillentryid", new QFilter[] { filter }, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Keyed by report entry id, so several report entries may point to the same
				// warehousing entry.
				map.put(row.getLong("sumentry.id"), row.getLong("sumentry.manuinbillentryid"));
			}
		}
		return map;
	}

	/**
	 * 精度舍入方式：2-舍位，3-进位，其他-四舍五入
	 */
	public static int getPrecisionaccount(String precisionaccount) {
		// Returns the legacy int rounding constants used by BigDecimal.setScale(int, int) and
		// divide(BigDecimal, int, int); for 1.239 at scale 2, "2" gives 1.23, "3" gives 1.24, and
		// null or any other code rounds half-up to 1.24.
		if ("2".equals(precisionaccount)) {
			return BigDecimal.ROUND_DOWN;
		} else if ("3".equals(precisionaccount)) {
			return BigDecimal.ROUND_UP;
		}
		return BigDecimal.ROUND_HALF_UP;
	}

	/**
	 * 查询行转为map：数量字段取BigDecimal（空取0），精度取Integer，开关字段取Boolean（空取false）
	 */
	private static Map<String, Object> toMap(Row row, String[] fields) {
		// Suffix checks run in a fixed order and the first match wins.
		Map<String, Object> rowMap = new HashMap<>(32);
		for (String field : fields) {
			Object value = row.get(field);
			// A field ending in precision is read as Integer, with null giving 0.
			if (field.endsWith("precision")) {
				value = value == null ? Integer.valueOf(0) : row.getInteger(field);
			} else if (BOOLEAN_FIELD.matcher(field).find()) {
				value = value == null ? Boolean.FALSE : row.getBoolean(field);
			} else if (NUMBER_FIELD.matcher(field).find()) {
				value = value == null ? BigDecimal.ZERO : row.getBigDecimal(field);
			} else if (field.endsWith("id") && value != null) {
				value = row.getLong(field);
			}
			rowMap.put(field, value);
		}
		return rowMap;
	}

	/**
	 * Anchored at the end of the name, so inwarmax and fixscrap match but a name with qty only in
	 * its middle does not.
	 */
	private static final Pattern NUMBER_FIELD = Pattern.compile("(qty|max|scrap)$");

	/**
	 * Only these five flags after a dot match, so other flags such as stockentry.isbackflush keep
	 * their raw values.
	 */
	private static final Pattern BOOLEAN_FIELD = Pattern.compile(
			"\\.(iscontrolqty|iswarehousingpick|isbulkmaterial|iskeypart|isconsiderloss)$");
}
