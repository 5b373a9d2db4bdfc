/*
 * Works out, for selected production order entries, how many complete sets of material have been
 * issued, sets each entry's picking status from that figure, and saves the orders. calMaterial
 * loads the component rows for the given orders and entries, keyed by order number and entry id,
 * together with unit precision data. For each qualifying component entry it calls calPickQty,
 * which filters rows with isValid, groups them by replacement plan, replacement group or row id
 * and then by priority, and reduces the per-row results of calPickQtyByEntry to one set count.
 * That count is compared with the entry quantity to choose a status, which is written to the entry
 * and its child rows; when the count is zero, isPartQtyByEntry separates partly picked from not
 * picked. The transaction type map decides both whether an order is calculated (isAutoCal) and the
 * control scope used to filter rows (getControlScope), and calculated orders are saved in one
 * batch before the entry entity cache is cleared.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.CalMaterialExtHelper;
import kd.scmc.im.common.mdc.utils.ManuBillPickStatusEnum;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftCalMaterialExt;
import kd.scmc.im.mservice.mdc.event.CalMaterialServiceOp;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 工单领料计算工具类<br>
 */
public class MftOrderCalMaterialUtils {
	private static final Log logger = LogFactory.getLog(MftOrderCalMaterialUtils.class);// 日志
	public final static String KEY_TRANSACTIONTYPE = "transactiontype";
	public final static String KEY_PRODUCTTYPE = "producttype";
	public final static String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";
	public final static String KEY_QTY = "qty";
	public final static String KEY_ENTITYID_STOCK = "pom_mftstock";
	public final static String KEY_TEXT_ORDER = "orderno";
	public final static String KEY_TEXT_ORDERID = "orderid";
	public final static String KEY_PRMT_ORDERENTRYID = "orderentryid";
	public final static String KEY_PICKSTATUS = "pickstatus";
	public final static String KEY_PICKINGPAIRS = "pickingpairs";
	/**
	 * Keys into the entity-name map read by the eight-argument calMaterial: ENTITY_STOCK names the
	 * component list entity queried by getStockMap, and ENTITY_OUTREQ names the issue bill entity
	 * queried for downstream bills and compared with the production order bill type.
	 */
	private static final String ENTITY_ORDER = "orderEntity";
	private static final String ENTITY_STOCK = "stockEntity";
	private static final String ENTITY_OUTREQ = "reqoutEntity";
	
	/**
	 * 计算领料<br>
	 * 使用生产订单、生产组件清单及生产领料单的默认实体，计算分录的领料套数及拣配状态<br>
	 */
	public static void calMaterial(Map<String, String> measureunitData,
			Map<String, DynamicObject> transactiontypeMap, Set<String> orderidList, Set<String> orderEntryidList,
			Map<String, DynamicObject> srcMap, boolean isFromManuBill, String entityType) {

		// Default entity names; callers needing other entities use the overload that takes the map
		// directly.
		Map<String, String> map = new HashMap<>();
		map.put(ENTITY_ORDER, "pom_mftorder");
		map.put(ENTITY_STOCK, "pom_mftstock");
		map.put(ENTITY_OUTREQ, "im_mdc_mftproorder");
		calMaterial(measureunitData, transactiontypeMap, orderidList, orderEntryidList, srcMap,
				isFromManuBill, entityType, map);
	}

	/**
	 * srcMap keys must be order numbers, because component rows are matched on 'orderno@entryId'.
	 * orderEntryidList holds entry ids as strings, and isFromManuBill must not be null since it is
	 * unboxed in the condition. Entries are changed in place, and only orders that pass the
	 * calculation check are saved.
	 */
	public static void calMaterial(Map<String, String> measureunitData,
			Map<String, DynamicObject> transactiontypeMap, Set<String> orderidList, Set<String> orderEntryidList,
			Map<String, DynamicObject> srcMap, Boolean isFromManuBill, String entityType,
			Map<String, String> entityMap) {

		// 组件清单过滤条件
		QFilter filter = new QFilter(KEY_TEXT_ORDERID, "in", orderidList);
		// Entry ids arrive as strings but the column is numeric, so each one is converted with
		// NumberUtils.toLong, which turns unparsable text into 0.
		filter.and(new QFilter(KEY_PRMT_ORDERENTRYID, "in",
				orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toList())));
		// 获取生产订单物料清单的数据
		Map<String, List<Map<String, Object>>> stockMap = getStockMap(filter, entityMap);
		// Unit ids from all loaded component rows are resolved in a single call; the result
		// supplies the precision and rounding used by calPickQtyByEntry.
		Map<String, String> stockUnit = getStockUnit(stockMap);

		// 查询已审核的下游领料单
		Map<String, String> proorderMap = new HashMap<>();
		// Collects entry ids that already have an audited (status C) downstream issue bill; the
		// lookup map uses the same id as both key and value.
		QFilter qfilter0 = new QFilter("billentry.manuentryid", "in",
				orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toList()));
		qfilter0.and("billstatus", "=", "C");

		// When the issue entity is the production order bill type, both issue and feed bill forms
		// are accepted; any other issue entity is matched against the two outsourcing form ids.
		if (BillTypeEnum.PRO_ORDER.getName().equals(entityMap.get(ENTITY_OUTREQ))) {
			qfilter0.and("billtype.billformid", "in",
					new String[] { BillTypeEnum.PRO_ORDER.getName(), BillTypeEnum.FEED_ORDER.getName() });
		} else {
			qfilter0.and("billtype.billformid", "in", new String[] { "im_mdc_omoutbill", "im_mdc_omfeedbill" });
		}
		// try-with-resources closes the DataSet even if iterating over the rows fails.
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDownBill", entityMap.get(ENTITY_OUTREQ),
				"id,billentry.manuentryid", new QFilter[] { qfilter0 }, "billentry.manuentryid");) {
			for (Row row : queryDataSet) {
				String manuentryid = row.getString("billentry.manuentryid");
				proorderMap.put(manuentryid, manuentryid);
			}
		}

		List<DynamicObject> mftOrders = new ArrayList<>(srcMap.size());
		for (Entry<String, DynamicObject> orderEntry : srcMap.entrySet()) {
			String billnoKey = orderEntry.getKey();
			DynamicObject order = orderEntry.getValue();
			// Tree entry rows of the order; the same collection is passed to updateProPickStatus
			// so that child rows get their parent's status.
			DynamicObjectCollection col = order.getDynamicObjectCollection("treeentryentity");

			// 非手动下推,是否参与自动计算
			if (isFromManuBill || isAutoCal(order, transactiontypeMap)) {
				for (DynamicObject entry : col) {
					Object pkValue = entry.getPkValue();
					// Only entries named by the caller are recalculated, compared by the string
					// form of the primary key.
					if (!orderEntryidList.contains(pkValue.toString())) {
						continue;
					}
					// 只关注物料分录
					String producttype = entry.getString(KEY_PRODUCTTYPE);
					if (!"C".equals(producttype)) {
						continue;
					}
					// 获取该分录对应的物料需求单
					String orderMapkey = billnoKey + "@" + entry.getPkValue();
					List<Map<String, Object>> stockCol = stockMap.get(orderMapkey);
					BigDecimal qty = entry.getBigDecimal("qty");
					DynamicObject baseunit = entry.getDynamicObject("unit");
					// The entry must have a unit, because its primary key is read without a null
					// check.
					String measureunit = measureunitData.get(baseunit.getPkValue().toString());
					BigDecimal pickQty = calPickQty(transactiontypeMap, order, stockCol, qty, measureunit,
							stockUnit);// 拣配量
					logger.info("calMaterial----------pickQty---------=" + pickQty);
					Boolean isExistsMaterialReq = Boolean.FALSE;
					if (proorderMap.containsKey(entry.getPkValue().toString())) {
						isExistsMaterialReq = Boolean.TRUE;
					}
					// 全部不领料
					if (pickQty.compareTo(BigDecimal.ZERO) <= 0) {
						// 判断是否部分领取
						if (isPartQtyByEntry(transactiontypeMap, order, stockCol, qty, measureunit)) {
							entry.set(KEY_PICKINGPAIRS, pickQty);
							entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.SOMEPICK.getValue());
							// 更新“拣配状态”
							updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.SOMEPICK.getValue());
						} else {
							entry.set(KEY_PICKINGPAIRS, pickQty);
							entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.NOPICK.getValue());
							// 更新“拣配状态”
							updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.NOPICK.getValue());
						}
					} else if (pickQty.compareTo(BigDecimal.ZERO) > 0 && pickQty.compareTo(qty) < 0) {
						// 部分领料,拣配量为pickQty
						entry.set(KEY_PICKINGPAIRS, pickQty);
						entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.SOMEPICK.getValue());
						// 更新“拣配状态”
						updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.SOMEPICK.getValue());
					} else if (pickQty.compareTo(qty) == 0) {
						// 全部领取
						entry.set(KEY_PICKINGPAIRS, pickQty);
						entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.ALLPICK.getValue());
						// 更新“拣配状态”
						updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.ALLPICK.getValue());
					} else if (pickQty.compareTo(qty) > 0) {
						entry.set(KEY_PICKINGPAIRS, pickQty);
						entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.MOREPICK.getValue());
						// 更新“拣配状态”
						updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.MOREPICK.getValue());
					}
					// 透出扩展
					PluginProxy<IMftCalMaterialExt> newExtPlugin = CalMaterialExtHelper.genExtPluginProxy();
					if (newExtPlugin != null) {
						newExtPlugin.callReplace(ext -> {
							ext.setMftOrderPickStatus(transactiontypeMap, order, stockCol,
									col, entry);
							return null;
						});
					}
				}
				// Added once for each calculated order, even when none of its entries matched.
				mftOrders.add(order);
			} else {
				logger.info("calMaterial----------不计算---------isFromManuBill：" + isFromManuBill);
				logger.info("calMaterial----------不计算---------billnoKey：" + billnoKey);
			}
		}
		// All calculated orders are saved in a single call.
		if (mftOrders != null && mftOrders.size() > 0) {
			SaveServiceHelper.save(mftOrders.toArray(new DynamicObject[0]));
			// 保存后清除分录实体的缓存
			DynamicObjectCollection entryEntity = mftOrders.get(0)
					.getDynamicObjectCollection("treeentryentity");
			// The entry type comes from the first saved order's first entry, so the cache clear is
			// skipped when that order has no entries; the cache is cleared by entity type, not per
			// order.
			if (!entryEntity.isEmpty()) {
				IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
				cacheManager.removeByDt();// 清除本地缓存，主要用于后续获取BO时强制从数据库中重新读取，而不使用本地内存中旧的缓存数据。
			}
		}
	}

	/**
	 * 部分领料逻辑
	 * 
	 * @param transactiontypeMap
	 * @param order
	 * @param stockentrys
	 * @param qty
	 * @return 是否存在部分领取的分录
	 */
	private static boolean isPartQtyByEntry(Map<String, DynamicObject> transactiontypeMap, DynamicObject order,
			List<Map<String, Object>> stockentrys, BigDecimal qty, String measureunit) {
		// A null or empty component list means nothing can have been issued, so the entry does not
		// count as partly picked.
		if (stockentrys == null || stockentrys.size() < 1) {
			return false;
		}
		String controlscope = MftOrderCalMaterialUtils.getControlScope(order, transactiontypeMap);
		// Returns true on the first row whose net issued quantity is above zero, since demandqty >
		// demandqty - helpqty reduces to helpqty > 0. Example: demand 10, issued 3, fed 0,
		// returned 1, scrapped 0 gives help 2 and unissued 8, and 10 > 8 returns true. Self-made
		// rows and rows with zero demand or zero standard quantity are skipped.
		for (Map<String, Object> stockentry : stockentrys) {
			// 构成方式：自制件
			String issuemode = (String) stockentry.get("issuemode");
			if ("C".equals(issuemode)) {
				continue;
			}
			// 需求量
			BigDecimal demandqty = stockentry.get("demandqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("demandqty");
			if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 标准用量
			BigDecimal standQty = stockentry.get("standqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("standqty");
			if (standQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 实发数量
			BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("actissueqty");
			// 领料退货数量
			BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("rejectedqty");
			// 投料数量
			BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("feedingqty");
			// 报废数量
			BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("scrapqty");
			BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
			// 未领料数量
			BigDecimal unissueqty = demandqty.subtract(helpqty);

			// Control scope C checks every row, A skips backflushed rows, and B checks only key
			// parts; any other scope, including null from getControlScope, never returns true.
			// iskeypart is unboxed, so the row map must hold a non-null value.
			String isbackflush = (String) stockentry.get("isbackflush");
			boolean iskeypart = (boolean) stockentry.get("iskeypart");
			if ("C".equals(controlscope)) {
				if (demandqty.compareTo(unissueqty) > 0) {
					return true;
				}
			} else if ("A".equals(controlscope)) {
				// 查看是否领取部分

				if ("B".equals(isbackflush)) {// 倒扣件
					continue;
				}
				if (demandqty.compareTo(unissueqty) > 0) {
					return true;
				}
			} else if ("B".equals(controlscope)) {
				if (iskeypart) {// 重点件有部分领取
					if (demandqty.compareTo(unissueqty) > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The bill must have a transaction type, because it is read without a null check. Returns true
	 * when that type, looked up in the map by its id string, has volume calculation or auto close
	 * enabled, and false when the type is absent from the map.
	 */
	public static boolean isAutoCal(DynamicObject manuBill, Map<String, DynamicObject> transactiontypeMap) {
		Boolean calflag = Boolean.FALSE;
		DynamicObject transactiontype = manuBill.getDynamicObject(KEY_TRANSACTIONTYPE);
		DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());
		if (transtype != null) {
			boolean isvolcal = transtype.getBoolean("isvolcal");
			boolean isautoclose = transtype.getBoolean("isautoclose");
			// 自动计算量
			if (isvolcal) {
				calflag = Boolean.TRUE;
			} else if (isautoclose) {
				calflag = Boolean.TRUE;
			}
		}
		return calflag;
	}

	/**
	 * 是否已经存在物料需求单
	 * 
	 * @param pkValue
	 * @return
	 * @throws KDException
	 */
	public static boolean isExistsMaterialReq(Object pkValue) throws KDException {
		if (pkValue == null) {
			return false;
		}
		// Checks for any production order bill with an entry pointing at this order entry,
		// whatever its status; the lookup inside calMaterial instead requires status C.
		ORM orm = ORM.create();
		QFilter qfilter = new QFilter("billentry.manuentryid", "=", pkValue);
		return orm.exists(BillTypeEnum.PRO_ORDER.getName(), new QFilter[] { qfilter });
	}

	/**
	 * 计算领料套数<br>
	 * 按替换计划/替换组（无则按分录ID）分组，组内每个优先级别取最小值后相加，再取各组之间的最小值<br>
	 */
	public static BigDecimal calPickQty(Map<String, DynamicObject> transactiontypeMap, DynamicObject manuBill,
			List<Map<String, Object>> stockentrys, BigDecimal qty, String measureunit,
			Map<String, String> stockUnit) {
		BigDecimal pickQty = BigDecimal.ZERO;
		// 不存在物料清单则为零
		if (stockentrys == null || stockentrys.size() < 1) {
			return pickQty;
		}
		// Null when the transaction type is absent from the map, in which case isValid applies
		// only the issue-mode and demand filters.
		String controlscope = MftOrderCalMaterialUtils.getControlScope(manuBill, transactiontypeMap);

		// A row is keyed by its replacement plan when only a plan is set, by its replacement group
		// whenever a group is set, and otherwise by its own row id, so rows without any
		// replacement form one-row groups.
		Map<Long, List<Map<String, Object>>> groupedByGroupId = stockentrys.stream().filter(stockEntry -> {
			return isValid(controlscope, stockEntry);
		}).collect(Collectors.groupingBy(entry -> {
			Long groupId;
			if (((Long) entry.get("replaceplanId")).longValue() != 0L
					&& ((Long) entry.get("replacegroupid")).longValue() == 0L) {
				groupId = (Long) entry.get("replaceplanId");
			} else if (((Long) entry.get("replacegroupid")).longValue() != 0L) {
				groupId = (Long) entry.get("replacegroupid");
			} else {
				groupId = (Long) entry.get("stockEntryId");
			}
			return groupId;
		}));

		// 第三步：计算每组每个优先级下的最小值
		Map<Long, Map<Long, BigDecimal>> minQuantityByPriorityInGroups = new HashMap<>(groupedByGroupId.size());
		for (Entry<Long, List<Map<String, Object>>> groupEntry : groupedByGroupId.entrySet()) {
			Long groupId = groupEntry.getKey();
			List<Map<String, Object>> groupObjects = groupEntry.getValue();

			// 按优先级分组
			Map<Long, List<Map<String, Object>>> groupedByPriority = groupObjects.stream()
					.collect(Collectors.groupingBy(map -> (Long) map.get("priority")));
			// 初始化每个优先级的最小值
			Map<Long, BigDecimal> minQuantityByPriority = new HashMap<>(groupedByPriority.size());
			for (Entry<Long, List<Map<String, Object>>> priorityEntry : groupedByPriority.entrySet()) {
				Long priority = priorityEntry.getKey();// 优先级
				List<Map<String, Object>> priorityObjects = priorityEntry.getValue();
				// Lists produced by groupingBy are never empty, so orElse(ZERO) only unwraps the
				// Optional.
				Optional<BigDecimal> minQuantity = priorityObjects.stream()
						.map(stockEntry -> calPickQtyByEntry(stockEntry, qty, stockUnit)).min(BigDecimal::compareTo);
				// 存储每个优先级的最小值
				minQuantityByPriority.put(priority, minQuantity.orElse(BigDecimal.ZERO));
			}
			minQuantityByPriorityInGroups.put(groupId, minQuantityByPriority);
		}
		// Example: group 1 has priority 1 rows yielding 5 and 3 and a priority 2 row yielding 2,
		// so its total is 3 + 2 = 5; group 2 has one row yielding 4; the result is min(5, 4) = 4.
		Map<Long, BigDecimal> groupFinalQuantities = new HashMap<>(minQuantityByPriorityInGroups.size());
		// 第四步：将每组每个优先级下的最小值相加得到最终的结论
		for (Entry<Long, Map<Long, BigDecimal>> groupEntry : minQuantityByPriorityInGroups.entrySet()) {
			Long groupId = groupEntry.getKey();
			Map<Long, BigDecimal> minQuantityByPriority = groupEntry.getValue();

			// 计算每组每个优先级下的最小值相加得到最终的结论
			BigDecimal finalQuantity = minQuantityByPriority.values().stream().reduce(BigDecimal.ZERO,
					BigDecimal::add);

			// 存储每组的最终结论
			groupFinalQuantities.put(groupId, finalQuantity);
		}
		// 第五步：获取每组之间的最小值
		pickQty = groupFinalQuantities.values().stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
		// Zero when isValid rejected every row, because the group map is then empty.
		return pickQty;
	}

	/**
	 * 按单条物料明细计算领料套数
	 * 
	 * @param stockentry
	 * @param qty
	 * @param stockUnit
	 * @return
	 */
	public static BigDecimal calPickQtyByEntry(Map<String, Object> stockentry, BigDecimal qty,
			Map<String, String> stockUnit) {

		// Returns the sets covered by one component row. Every missing quantity is read as zero,
		// and a missing useratio makes the result zero in both branches. useratio is stored as a
		// percentage and divided by 100 to four decimals, so 100 becomes 1.0000.
		BigDecimal pickQty = BigDecimal.ZERO;
		// 实发数量
		BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("actissueqty");
		// 领料退货数量
		BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("rejectedqty");
		// 入库数量
		BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("feedingqty");
		// 报废数量
		BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("scrapqty");
		// 需求数量
		BigDecimal demandqty = stockentry.get("demandqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("demandqty");
		// 固定损耗
		BigDecimal fixscrap = stockentry.get("fixscrap") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("fixscrap");
		// 百分比用量
		BigDecimal useratio = stockentry.get("useratio") == null ? BigDecimal.ZERO
				: ((BigDecimal) stockentry.get("useratio")).divide(BigDecimalConstants.ONEHUNDRED, 4, BigDecimal.ROUND_HALF_UP);
		String unitId = (String) stockentry.get("materialunitid");

		logger.info("计算领料套数：需求数量：" + demandqty);
		logger.info("计算领料套数：固定损耗：" + fixscrap);
		// 数量类型
		String qtytype = (String) stockentry.get("qtytype");
		// 领料持仓数量=实发数量 + 入库数量 - 领料退回数量 - 报废数量
		BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
		// Fixed-quantity rows are all or nothing: once the net issued quantity reaches demand, the
		// row covers qty times the ratio (qty 10 and ratio 1.0000 give 10); otherwise it covers 0.
		if ("B".equals(qtytype)) { // 定量
			// 领料持仓数量>=需求数量 为套数
			if (helpqty.compareTo(demandqty) >= 0) {
				pickQty = qty.multiply(useratio);
			}
		} else {
			// 第一步:求基础计量套数：领料持仓数量/(需求数量-固定损耗)
			int precision = 4;
			int deal = BigDecimal.ROUND_HALF_UP;
			String[] split;
			String precisionaccount;
			try {
				// stockUnit values are expected in the form 'precision@@roundingCode'. A missing
				// unit, a non-numeric precision or a value without the separator all end in a
				// KDException with code unitcal.
				split = stockUnit.get(unitId).split("@@");
				precision = Integer.parseInt(split[0]);
				precisionaccount = split[1];
			} catch (Exception e) {
				throw new KDException(e, new ErrorCode("unitcal", "stock materialunitid not exist"));
			}
			// Rounding code 2 rounds toward zero, 3 rounds away from zero, and anything else
			// rounds half up.
			switch (precisionaccount) {
			case "2":// 向零舍去
				deal = BigDecimal.ROUND_DOWN;
				break;
			case "3":// 远离零进位
				deal = BigDecimal.ROUND_UP;
				break;
			default:
				deal = BigDecimal.ROUND_HALF_UP;
				break;
			}
			// When demand equals fixed scrap the result stays zero instead of dividing by zero.
			// Example: net issued 50, qty 10, ratio 1.0000, demand 105, fixed scrap 5 gives 50 ×
			// 10 × 1 / 100 = 5 sets at the unit's precision.
			if (demandqty.compareTo(fixscrap) != 0) {
				pickQty = helpqty.multiply(qty).multiply(useratio).divide(demandqty.subtract(fixscrap), precision,
						deal);
			}
		}
		return pickQty;
	}

	/**
	 * 过滤条件
	 * 
	 * @param controlscope
	 * @param stockEntry
	 * @return
	 */
	private static boolean isValid(String controlscope, Map<String, Object> stockEntry) {
		// Starts valid and turns false when any rule fails, so the order of the checks does not
		// matter; iskeypart is unboxed and must be present in the row map.
		boolean valid = true;
		String isbackflush = (String) stockEntry.get("isbackflush");
		boolean iskeypart = (Boolean) stockEntry.get("iskeypart");
		String issuemode = (String) stockEntry.get("issuemode");
		BigDecimal demandqty = stockEntry.get("demandqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockEntry.get("demandqty");
		// 构成方式：自制件
		if ("C".equals(issuemode)) {
			valid = false;
		}
		if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
			valid = false;
		}
		// Scope A excludes backflushed rows, scope B keeps only key parts, and scope C applies
		// neither rule.
		if ("A".equals(controlscope) && "B".equals(isbackflush)) {
			valid = false;
		}
		if ("B".equals(controlscope) && !iskeypart) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Reads the control scope letter of the bill's transaction type from the map, keyed by the
	 * type's id string, and returns null when the type is absent. The bill must have a transaction
	 * type.
	 */
	public static String getControlScope(DynamicObject manuBill, Map<String, DynamicObject> transactiontypeMap) {
		DynamicObject transactiontype = manuBill.getDynamicObject(KEY_TRANSACTIONTYPE);
		DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());
		if (transtype != null) {
			return transtype.getString("controlscope");
		}
		return null;
	}

	/**
	 * 查询物料需求单的字段
	 */
	private static String selectStockProperties() {
		// These column paths are the names getrowMap reads from each Row, so adding or renaming a
		// field needs a matching change there.
		StringBuilder selector = new StringBuilder();
		selector.append("id");
		selector.append(",").append(KEY_TEXT_ORDER);
		selector.append(",").append(KEY_PRMT_ORDERENTRYID);
		selector.append(",stockentry.qtytype");
		// 投产套数
		selector.append(",stockentry.wipqty");
		// 物料明细内码
		selector.append(",stockentry.id");
		// 实发数量
		selector.append(",stockentry.actissueqty");
		// 入库数量
		selector.append(",stockentry.feedingqty");
		// 领料退货数量
		selector.append(",stockentry.rejectedqty");
		// 报废数量
		selector.append(",stockentry.scrapqty");
		// 需求数量
		selector.append(",stockentry.demandqty");
		// 标准用量
		selector.append(",stockentry.standqty");
		// 固定损耗
		selector.append(",stockentry.fixscrap");
		// 未领料数量
		selector.append(",stockentry.unissueqty");
		// 构成方式：倒扣件
		selector.append(",stockentry.isbackflush");
		// 重点件
		selector.append(",stockentry.iskeypart");
		// 构成方式：自制件
		selector.append(",stockentry.issuemode");
		// 单位
		selector.append(",stockentry.materialunitid");
		// 百分比用量
		selector.append(",stockentry.useratio");

		// 优先级别
		selector.append(",stockentry.priority");
		// 替换组
		selector.append(",stockentry.replacegroupid");
		// 替换计划
		selector.append(",stockentry.replaceplan");

		// 生产事务类型
		selector.append(",").append("transactiontypeid");
		// 参与损耗计算
		selector.append(",").append("transactiontypeid.isconsiderloss");
		return selector.toString();
	}

	private static Map<String, List<Map<String, Object>>> getStockMap(QFilter filter, Map<String, String> entityMap) {
		Map<String, List<Map<String, Object>>> stockMap = new HashMap<String, List<Map<String, Object>>>();
		// Rows come sorted by order number and entry id. Each row becomes one map and is appended
		// to the list for key 'orderno@orderentryid', which calMaterial rebuilds from its srcMap
		// key and entry id.
		try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", entityMap.get(ENTITY_STOCK),
				MftOrderCalMaterialUtils.selectStockProperties(), new QFilter[] { filter }, " orderno,orderentryid");) {
			for (Row row : stockData) {
				Map<String, Object> rowMap = new HashMap<String, Object>();
				List<Map<String, Object>> rowList = new ArrayList<>();
				Object billnoKey = row.getString(KEY_TEXT_ORDER);
				String stockMapkey = billnoKey + "@" + row.get(KEY_PRMT_ORDERENTRYID);
				// The first row for a key starts a new list; later rows with that key are appended
				// to it.
				if (stockMap.containsKey(stockMapkey)) {
					rowList = stockMap.get(stockMapkey);
					rowMap = getrowMap(row);
					rowList.add(rowMap);
					continue;
				}
				rowList = new ArrayList<>();
				rowMap = getrowMap(row);
				rowList.add(rowMap);
				stockMap.put(stockMapkey, rowList);
			}
		}
		return stockMap;
	}

	/**
	 * Renames stockentry.replaceplan to replaceplanId and stockentry.id to stockEntryId.
	 * calPickQty casts replaceplanId, replacegroupid, priority and stockEntryId to Long, so these
	 * must stay Long values.
	 */
	private static Map<String, Object> getrowMap(Row row) {
		Map<String, Object> rowMap = new HashMap<String, Object>(24);
		rowMap.put("actissueqty", row.getBigDecimal("stockentry.actissueqty"));
		rowMap.put("feedingqty", row.getBigDecimal("stockentry.feedingqty"));
		rowMap.put("rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));
		rowMap.put("scrapqty", row.getBigDecimal("stockentry.scrapqty"));
		rowMap.put("demandqty", row.getBigDecimal("stockentry.demandqty"));
		rowMap.put("fixscrap", row.getBigDecimal("stockentry.fixscrap"));
		rowMap.put("qtytype", row.getString("stockentry.qtytype"));
		rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));
		rowMap.put("issuemode", row.getString("stockentry.issuemode"));
		rowMap.put("iskeypart", row.getBoolean("stockentry.iskeypart"));
		rowMap.put("standqty", row.getBigDecimal("stockentry.standqty"));
		rowMap.put("materialunitid", row.getString("stockentry.materialunitid"));
		rowMap.put("useratio", row.getBigDecimal("stockentry.useratio"));
		// 替换组、优先级别
		rowMap.put("replacegroupid", row.getLong("stockentry.replacegroupid"));
		rowMap.put("priority", row.getLong("stockentry.priority"));
		// 替换计划
		rowMap.put("replaceplanId", row.getLong("stockentry.replaceplan"));
		// 物料明细内码
		rowMap.put("stockEntryId", row.getLong("stockentry.id"));
		return rowMap;
	}

	/**
	 * 同步更新子分录的拣配状态
	 */
	private static void updateProPickStatus(DynamicObjectCollection col, Object pkvalue, String status) {
		// Each row whose pid equals the parent's primary key as text receives the status; the
		// parent itself is set by the caller, and pid must be non-null for the comparison.
		for (DynamicObject row : col) {
			String pid = row.getString("pid");
			if (pid.equals(pkvalue.toString())) {
				row.set(KEY_PICKSTATUS, status);
			}
		}
	}

	/**
	 * 获取物料需求单单位数据
	 * 
	 * @param stockMap
	 * @return
	 */
	private static Map<String, String> getStockUnit(Map<String, List<Map<String, Object>>> stockMap) {
		// Distinct unit ids across all component rows; a null or empty stockMap yields an empty
		// set, which is still passed on.
		Set<String> basunitList = new HashSet<>(20);
		if (stockMap != null && CollectionUtils.isNotEmpty(stockMap.values())) {
			stockMap.values().forEach((stocks) -> {
				stocks.forEach((entry) -> {
					basunitList.add((String) entry.get("materialunitid"));
				});
			});
		}
		// The result is expected to map each unit id to the 'precision@@roundingCode' text that
		// calPickQtyByEntry splits.
		return CalMaterialServiceOp.getMeasureunitData(basunitList);
	}
}
