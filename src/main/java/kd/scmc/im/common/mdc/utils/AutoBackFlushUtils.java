/*
 * Runs automatic material backflush for production source bills and keeps each source entry's
 * backflush status in step with its component list bill. backFlushbatch walks each bill map and
 * builds one parameter map per entry with getEntryBFInfo. When ordername is pom_mftorder or
 * prop_mftorder, autoBackFlushStock loads the component bill, dealStock and qualityJudge pick the
 * rows and quantities due, and autoPushAndSubmit pushes, saves, submits and audits the target
 * bills, undoing them with delFaildResult when a later step fails. Per-entry results travel as
 * strings: "" success, "audit" nothing to do, "F" no rows due, anything else an error text.
 * updateBFStatusByEntryId separately recomputes statuses from stored quantities keyed by source
 * letter, source entry id and component entry id.
 */
package kd.scmc.im.common.mdc.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.business.mdc.backflush.TailDiffBackFlushHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public class AutoBackFlushUtils {
	/**
	 * Key of the source bill's entity name in both the per-bill maps and the per-entry parameter
	 * maps; several methods branch on its value.
	 */
	private static final String KEY_BILLENTITY = "billentity";

	private static Log logger = LogFactory.getLog(AutoBackFlushUtils.class);

	private AutoBackFlushUtils() {
	}

	/**
	 * 批量倒冲
	 * 
	 * @param bfParam:
	 *            待倒冲的单据基础信息
	 * @param isOpenTX
	 *            未使用
	 * @return map key-》billid value-》res
	 */
	public static Map<Long, String> backFlushbatchTX(List<Map<String, Object>> bfParam, boolean isOpenTX) {
		return backFlushbatch(bfParam);
	}

	/**
	 * Each bill map must carry "id" (a Long), "billno" and "billentry", a map from entry pk to a
	 * map holding seq, orderid, orderentryid and baseqty. The result maps bill id to its message
	 * text, and "" means no problems. A KDBizException from one bill is logged and its message
	 * becomes that bill's result, so later bills still run. Any other exception leaves the loop,
	 * but the finally block still clears the holder data set before the loop.
	 */
	public static Map<Long, String> backFlushbatch(List<Map<String, Object>> bfParam) {
		Map<Long, String> bfRes = new HashMap<>(16);
		try {
			// 缓存源单自动倒冲数据
			TailDiffBackFlushHelper.setSrcBillAutoBFHolderData(bfParam);
			for (Map<String, Object> objInfo : bfParam) {
				String backFlushRes;
				try {
					backFlushRes = autoBackFlush(objInfo);
				} catch (KDBizException e1) {
					logger.error(e1);
					backFlushRes = e1.getMessage();
				}
				// A bill id that appears twice in bfParam gets its second message appended to the
				// first, e.g. "" then "B001：..." gives "B001：...".
				String oldRes = bfRes.get((Long) objInfo.get("id"));
				if (oldRes != null) {
					bfRes.put((Long) objInfo.get("id"), oldRes + backFlushRes);
				} else {
					bfRes.put((Long) objInfo.get("id"), backFlushRes);
				}
			}
		} finally {
			// 清空缓存
			TailDiffBackFlushHelper.clearSrcBillAutoBFHolderData();
		}
		return bfRes;
	}

	/**
	 * 批量更新倒冲状态
	 * 
	 * @param bfParam
	 */
	private static void batchUpdateBFStatus(List<Map<String, Object>> bfParam) {
		List<Object> entryIdList = new ArrayList<>(10);
		String entityName = "";
		for (Map<String, Object> objInfo : bfParam) {
			entityName = (String) objInfo.get(KEY_BILLENTITY);
			Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo
					.get("billentry");
			for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
				entryIdList.add(entry.getKey());
			}
		}
		updateBFStatusByEntryId(entryIdList, entityName);
	}

	/**
	 * Recomputes backflush status for the given source entries. It queries the source rows, builds
	 * composite keys per component row with getBFQty, compares due quantities with the stored
	 * backflushed quantities, rolls the row statuses up to each entry, and saves the status on the
	 * source entries. Entities outside the six names below return with no change.
	 */
	public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
		Set<String> updateSet = Sets.newHashSet("im_mdc_mftmanuinbill", "pom_mftorderreport", "sfc_processreportbill",
				"im_mdc_mftreturnbill", "prop_mftorderreport", "prop_processreportbill");
		if (!updateSet.contains(entityName)) {
			return;
		}
		// The defaults suit the inbound bill's billentry rows. Report bills switch to sumentry and
		// their completed base quantity field. Each source letter matches the one getSourcebillStr
		// gives for the same entity, so keys built here and in dealStock agree.
		String selectString = "id,billno";
		String sourcebill = "A";
		String baseqtyName = "billentry.baseqty";
		String entryIdName = "billentry.id";
		if (entityName.equals("im_mdc_mftmanuinbill")) {
			selectString = StockBackFlushUtils.getMftInBillSelects();
		} else if (entityName.equals("pom_mftorderreport")) {
			selectString = StockBackFlushUtils.getMftOrderReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "B";
			baseqtyName = "sumentry.completbsqty";
		} else if (entityName.equals("sfc_processreportbill")) {
			selectString = StockBackFlushUtils.getSfcReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "C";
			baseqtyName = "sumentry.completbaseqty";
		} else if (entityName.equals("im_mdc_mftreturnbill")) {
			sourcebill = "G";
			selectString = StockBackFlushUtils.getMftInBillSelects();
		} else if (entityName.equals("prop_mftorderreport")) {
			selectString = StockBackFlushUtils.getMftOrderReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "H";
			baseqtyName = "sumentry.completbsqty";
		} else if (entityName.equals("prop_processreportbill")) {
			selectString = StockBackFlushUtils.getSfcReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "I";
			baseqtyName = "sumentry.completbaseqty";
		}

		// 查询可倒冲数量
		List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
		QFilter q = new QFilter(entryIdName, "in", entryIds);
		DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectString, new QFilter[] { q });
		// 构建bill的明细id和组件清单id的map
		Map<Object, Set<String>> billInfo = new HashMap<Object, Set<String>>(16);
		// 构建各组件明细的可倒冲数量
		Map<String, BigDecimal> bfQty = new HashMap<String, BigDecimal>(16);
		// map<key~sourcebill,sourcebillentryid,materialStockEntryId,StockEntry>
		Map<String, DynamicObject> bfStockEntry = new HashMap<String, DynamicObject>(16);
		List<String> existEntryIds = new ArrayList<>(10);
		// Fills all four collections in one pass over the query result; later steps read them by
		// composite key.
		getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName, entityName);

		// 获取未倒冲明细的entryId
		Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
		logger.info("------updateBFStatusByEntryId------unExistRes：" + unExistRes);
		// 获取倒冲状态 //map<key~sourcebill,sourcebillentryid,materialStockEntryId,backflushstatus>
		Map<String, String> bfStatus = new HashMap<>(16);
		// 未倒冲的更新状态
		updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);

		Map<Object, String> sourceBFStatus = new HashMap<Object, String>(16);
		updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);

		logger.info("------updateBFStatusByEntryId------bfStatus：" + bfStatus);
		// 更新来源单据倒冲状态
		updateSourceBFStatusById(entryIds, sourceBFStatus, entityName, entryIdName);
	}

	/**
	 * Loads the full source bills that contain the requested entries and writes backflushstatus on
	 * their entry rows. A rolled-up status wins; a requested entry without one gets F; rows of the
	 * same bill that were not requested keep their value. The entry pk is cast to Long for the
	 * contains check, so entryIds must hold Long values.
	 */
	public static void updateSourceBFStatusById(List<Long> entryIds, Map<Object, String> sourceBFStatus,
			String entityName, String entryIdName) {
		StringBuilder sels = new StringBuilder();
		String billEntryKey = "";
		// Both entity pairs share a field layout, so each pair selects the same entry collection.
		if ("im_mdc_mftmanuinbill".equals(entityName) || "im_mdc_mftreturnbill".equals(entityName)) {
			sels.append("billno,billentry,billentry.backflushstatus");
			billEntryKey = "billentry";
		} else if ("pom_mftorderreport".equals(entityName) || "prop_mftorderreport".equals(entityName)) {
			sels.append("billno,sumentry,sumentry.backflushstatus");
			billEntryKey = "sumentry";
		} else if ("sfc_processreportbill".equals(entityName) || "prop_processreportbill".equals(entityName)) {
			sels.append("billno,sumentry,sumentry.backflushstatus");
			billEntryKey = "sumentry";
		}
		QFilter q = new QFilter(entryIdName, "in", entryIds);
		DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, sels.toString(), new QFilter[] { q });
		for (DynamicObject load : loads) {
			DynamicObjectCollection billentrys = load.getDynamicObjectCollection(billEntryKey);
			for (DynamicObject billentry : billentrys) {
				String bfstatus = sourceBFStatus.get(billentry.getPkValue());
				if (bfstatus != null) {
					billentry.set("backflushstatus", bfstatus);
				} else if (entryIds.contains((Long) billentry.getPkValue())) {
					billentry.set("backflushstatus", "F");
				}
				logger.info("------AutoBackFlushUtils------单据[" + load.getString("billno") + "]最终设置倒冲标识为："
						+ billentry.getString("backflushstatus"));
			}
		}
		// Every loaded bill is written back in one update call, changed rows or not.
		SaveServiceHelper.update(loads);
	}

	/**
	 * Rolls the row statuses of each source entry into one entry status, tested in this order: all
	 * F gives F; all non-F rows A gives A; all C gives C; only C and E gives E; anything else
	 * stays B. Example: rows C, E, F give size 3 minus 1 F = 2, cCount 1 is not 2, cCount + eCount
	 * = 2, so E. Rows A, A, F plus one row without status give 3 against aCount 2, so B.
	 */
	public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo,
			Map<String, String> bfStatus) {
		for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
			Object key = bill.getKey();
			Set<String> values = bill.getValue();
			// B is only the fallback and is never counted, so a single B row, or a row missing
			// from bfStatus, keeps the entry at B unless every other row is F.
			String sourceStatus = "B";
			int aCount = 0;
			int cCount = 0;
			int fCount = 0;
			int eCount = 0;
			for (String value : values) {
				String bfstatus = bfStatus.get(value);
				if ("A".equals(bfstatus)) {
					aCount++;
				} else if ("C".equals(bfstatus)) {
					cCount++;
				} else if ("F".equals(bfstatus)) {
					fCount++;
				} else if ("E".equals(bfstatus)) {
					eCount++;
				}
			}
			// Reached with size equal to fCount, which also covers an entry whose key set is
			// empty, though getBFQty never stores one.
			if (values.size() - fCount == 0) {
				sourceStatus = "F";
			} else if (values.size() - fCount == aCount) {
				sourceStatus = "A";
			} else if (values.size() - fCount == cCount) {
				sourceStatus = "C";
			} else if (values.size() - fCount == cCount + eCount) {
				sourceStatus = "E";
			}
			sourceBFStatus.put(key, sourceStatus);
			logger.info("------AutoBackFlushUtils------倒冲标识统计：未倒冲A." + aCount + " 全部倒冲C." + cCount + " 不倒冲F." + fCount
					+ " 超额倒冲E." + eCount);
		}
	}

	/**
	 * map<key~sourcebill,sourcebillentryid,materialStockEntryId,StockEntry>
	 * 
	 * @param unExistRes
	 * @param bfQty
	 * @param bfStockEntry
	 * @param bfStatus
	 */
	private static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
			Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
		// Sets one row status per stored record, comparing the issued quantity with the due
		// quantity canbfqty. Example with canbfqty 10: issued 0 gives A, 4 gives B, 10 gives C, 12
		// gives E. Both 0 gives F. Records whose key getBFQty did not produce are skipped.
		for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
			String key = resInfo.getKey();
			List<Object> list = resInfo.getValue();
			BigDecimal actissuebfqty = (BigDecimal) list.get(0);
			DynamicObject stockEntry = bfStockEntry.get(key);
			if (bfStockEntry.containsKey(key)) {
				// For quantity type B the component row's own actual issued quantity replaces the
				// stored backflushed quantity.
				if ("B".equals(stockEntry.getString("qtytype"))) {
					actissuebfqty = stockEntry.getBigDecimal("actissueqty");
				}
				// getBFQty clamps this value at zero, so it is never negative here.
				BigDecimal canbfqty = bfQty.get(key);
				if (canbfqty.compareTo(BigDecimal.ZERO) == 0 && actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
					bfStatus.put(key, "F");
				} else {
					if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
						bfStatus.put(key, "A");
					} else if (actissuebfqty.compareTo(canbfqty) < 0) {
						bfStatus.put(key, "B");
					} else if (actissuebfqty.compareTo(canbfqty) == 0) {
						bfStatus.put(key, "C");
					} else if (actissuebfqty.compareTo(canbfqty) > 0) {
						bfStatus.put(key, "E");
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param billInfo
	 * @param bfQty
	 * @param bfStockEntry
	 * @param existEntryIds
	 * @param bills
	 * @param sourcebill
	 * @param baseqtyName
	 * @param entryIdName
	 * @param entityName
	 */
	private static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
			Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
			String sourcebill, String baseqtyName, String entryIdName, String entityName) {
		// Each element of the returned list is read as [source bill row, component entry,
		// component bill]; the due quantity comes from StockBackFlushUtils.getCanBFQty with the
		// entity's base quantity field.
		List<List<Object>> bfBillInfo = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, null, entityName);
		logger.info("------AutoBackFlushUtils.getBFQty------bfBillInfo大小为：" + bfBillInfo.size());
		for (List<Object> grid : bfBillInfo) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
			// A negative or zero due quantity is stored as 0, so updateStockBFStatus sees either F
			// or E for such a row.
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}
			Object entryId = bill.get(entryIdName);
			Set<String> set = billInfo.get(entryId);
			if (set == null) {
				set = new HashSet<String>(10);
			}
			Object stockentryid = stockEntry.getPkValue();
			// Composite key of source letter, source entry id and component entry pk, e.g.
			// "B,1001,2002"; the same format is built in dealStock.
			String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
			set.add(idStr);
			// 记录明细与组件清单分录的组合key
			existEntryIds.add(idStr);
			bfQty.put(idStr, canbfqty);
			logger.info(
					"------AutoBackFlushUtils------应倒冲数量为：" + sourcebill + "+" + idStr + "+" + canbfqty);
			// The put is needed for a newly created set; for an existing set it is a no-op, so
			// several component rows collect under one source entry.
			billInfo.put(entryId, set);
			bfStockEntry.put(idStr, stockEntry);
		}
	}

	/**
	 * 获取orderEntryId对应的组件清单map
	 * 
	 * @param bfParam
	 * @return
	 */
	public static Map<Object, DynamicObject> batchLoadStock(List<Map<String, Object>> bfParam) {
		// Returns component bills keyed by order entry pk. stockName comes from the last bill map;
		// "pom_mftstock" only survives when bfParam is empty.
		Set<Object> orderEntryIdList = new HashSet<>(10);
		String stockName = "pom_mftstock";
		for (Map<String, Object> objInfo : bfParam) {
			stockName = (String) objInfo.get("stockname");
			Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo
					.get("billentry");
			for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
				Map<String, Object> value = entry.getValue();
				orderEntryIdList.add(value.get("orderentryid"));
			}
		}
		return batchLoadStockByOrderEntryId(orderEntryIdList, stockName);
	}

	/**
	 * Loads every component bill for the order entries in one query. If two bills share an order
	 * entry, the later one in load order replaces the earlier in the map; bills with no order
	 * entry are left out.
	 */
	private static Map<Object, DynamicObject> batchLoadStockByOrderEntryId(Set<Object> orderEntryIdList,
			String stockName) {
		Map<Object, DynamicObject> stockMap = new HashMap<Object, DynamicObject>(16);
		QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIdList);
		DynamicObject[] mftStock = BusinessDataServiceHelper.load(stockName,
				"transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,stockentry,stockentry.cansendqty," + "stockentry.backflushtime,stockentry.materialid,"
						+ "stockentry.materialunitid,stockentry.feedingqty," + "stockentry.qtytype,"
						+ "stockentry.overissuecontrl,stockentry.demandqty,stockentry.fixscrap,"
						+ "stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,"
						+ "stockentry.actissueqty,stockentry.issuemode," + "stockentry.isbackflush,stockentry.iskeypart,"
						+ "stockentry.isbulkmaterial,stockentry.qtytype",
				new QFilter[] { qfilter });
		for (DynamicObject stock : mftStock) {
			DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
			if (orderEntry != null) {
				stockMap.put(orderEntry.getPkValue(), stock);
			}
		}
		return stockMap;
	}

	/**
	 * Processes one source bill entry by entry. Entries whose ordername is not pom_mftorder or
	 * prop_mftorder keep the status "audit", which dealInfo ignores. The three lists in
	 * backFlushParam collect seq numbers that dealbackFlushErrList later turns into messages. The
	 * result is "" with no messages, otherwise "billno：" plus every message.
	 */
	private static String autoBackFlush(Map<String, Object> objInfo) {
		List<String> backFlushErrList = new ArrayList<>();
		HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
		backFlushParam.put("backFlushErrList", new ArrayList<>());
		backFlushParam.put("backFlushSuccessList", new ArrayList<>());
		backFlushParam.put("successedList", new ArrayList<>());
		Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
		for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
			// 有可能组件清单未查询到，所以先赋值
			String isSuccessToStock = "audit";
			// 组装分录倒冲参数
			Map<String, Object> entryBFInfo = getEntryBFInfo(objInfo, entry.getKey());
			if ("pom_mftorder".equals(objInfo.get("ordername"))|| "prop_mftorder".equals(objInfo.get("ordername"))) {
				// 仅生产订单来源时执行倒冲
				isSuccessToStock = autoBackFlushStock(entryBFInfo);
			}
			// entryObj is null here, so dealInfo only records seq numbers and errors and sets no
			// status. The Integer seq is unboxed to int, so every entry map must carry a seq.
			dealInfo(isSuccessToStock, backFlushErrList, null, (String) entryBFInfo.get("operationkey"),
					(Integer) entryBFInfo.get("seq"), backFlushParam);
		}
		dealbackFlushErrList(backFlushParam, backFlushErrList);
		if (backFlushErrList.isEmpty()) {
			return "";
		} else {
			return objInfo.get("billno") + "：" + getListString(backFlushErrList);
		}
	}

	/**
	 * Joins the messages in order with no separator.
	 */
	private static String getListString(List<String> backFlushErrList) {
		StringBuilder sb = new StringBuilder();
		for (String errMsg : backFlushErrList) {
			sb.append(errMsg);
		}
		return sb.toString();
	}

	/**
	 * backFlushParam must hold lists under both keys. Seq numbers are joined with "、", so seq 1
	 * and 3 give "第1、3行分录没有需要倒冲的数据。".
	 */
	public static void dealbackFlushErrList(Map<String, List<Integer>> backFlushParam, List<String> backFlushErrList) {
		if (!backFlushParam.get("backFlushErrList").isEmpty()) {
			StringJoiner stringJoiner = new StringJoiner("、");
			List<Integer> tempt = backFlushParam.get("backFlushErrList");
			tempt.forEach(t -> {
				stringJoiner.add(String.valueOf(t));
			});
			backFlushErrList.add(String.format(ResManager.loadKDString("第%s行分录没有需要倒冲的数据。",
					"AutoBackFlushUtils_20", "scmc-mm-mdc", new Object[0]), stringJoiner));
		}
		if (!backFlushParam.get("successedList").isEmpty()) {
			StringJoiner stringJoiner = new StringJoiner("、");
			List<Integer> tempt = backFlushParam.get("successedList");
			tempt.forEach(t -> {
				stringJoiner.add(String.valueOf(t));
			});
			backFlushErrList.add(String.format(ResManager.loadKDString("第%s行分录已经全部倒冲。",
					"AutoBackFlushUtils_21", "scmc-mm-mdc", new Object[0]), stringJoiner));
		}
	}

	/**
	 * 根据倒冲结果记录分录行号或错误信息
	 * 
	 * @param isSuccessToStock
	 * @param backFlushErrList
	 * @param entryObj
	 * @param operationKey
	 * @param seq
	 * @param backFlushParam
	 */
	public static void dealInfo(String isSuccessToStock, List<String> backFlushErrList, DynamicObject entryObj,
			String operationKey, int seq, Map<String, List<Integer>> backFlushParam) {
		// Maps a per-entry result string: "" sets status C when an entry object is given and
		// records the seq as success; "F" sets status F and records the seq only for the backflush
		// operation; "audit" records nothing; any other text becomes "第<seq>行分录 <text>" in
		// backFlushErrList.
		if ("".equals(isSuccessToStock)) {
			if (entryObj != null) {
				entryObj.set("backflushstatus", "C");
			}
			backFlushParam.get("backFlushSuccessList").add(seq);
		} else if ("F".equals(isSuccessToStock)) {
			if (entryObj != null) {
				entryObj.set("backflushstatus", "F");
			}
			// 仅手工倒冲时记录无需倒冲的行号
			if ("backflush".equals(operationKey)) {
				backFlushParam.get("backFlushErrList").add(seq);
			}
		} else if (!"audit".equals(isSuccessToStock)) {
			String errorString = String.format(ResManager.loadKDString("第%1$s行分录 %2$s", "AutoBackFlushUtils_4",
					"scmc-mm-mdc", new Object[0]), String.valueOf(seq), isSuccessToStock);
			backFlushErrList.add(errorString);
		}
	}

	/**
	 * Flattens bill-level values and one entry's values into a single parameter map for
	 * autoBackFlushStock. pkValue must be a key of billentry, and billentity must be non-null, or
	 * the lookups below throw NullPointerException.
	 */
	public static Map<String, Object> getEntryBFInfo(Map<String, Object> objInfo, Object pkValue) {
		Map<String, Object> bfParamMap = new HashMap<>(16);
		Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
		Map<String, Object> map = objEntryInfo.get(pkValue);
		bfParamMap.put("id", objInfo.get("id"));
		bfParamMap.put(KEY_BILLENTITY, objInfo.get(KEY_BILLENTITY));
		bfParamMap.put("billno", objInfo.get("billno"));
		bfParamMap.put("operationkey", objInfo.get("operationkey"));
		bfParamMap.put("biztime", objInfo.get("biztime"));
		bfParamMap.put("ordername", objInfo.get("ordername"));
		bfParamMap.put("orderentry", objInfo.get("orderentry"));
		bfParamMap.put("stockname", objInfo.get("stockname"));
		bfParamMap.put("targetname", objInfo.get("targetname"));
		bfParamMap.put("botpid", objInfo.get("botpid"));

		bfParamMap.put("entryid", pkValue);
		bfParamMap.put("seq", map.get("seq"));
		bfParamMap.put("orderid", map.get("orderid"));
		bfParamMap.put("orderentryid", map.get("orderentryid"));
		bfParamMap.put("baseqty", map.get("baseqty"));

		String processStr = getProcessStr();
		// processseq and oprno are copied from the bill-level map, and only for the three entities
		// in getProcessStr; dealStock checks the same list before reading them.
		if (Arrays.asList(processStr.split(",")).contains(objInfo.get(KEY_BILLENTITY).toString())) {
			bfParamMap.put("processseq", objInfo.get("processseq"));
			bfParamMap.put("oprno", objInfo.get("oprno"));
		}
		return bfParamMap;
	}

	/**
	 * 根据组件清单判定分录并自动下推倒冲
	 * 
	 * @param backFlushBillParam 分录倒冲参数
	 * @return "" 倒冲成功；"audit" 无需处理；"F" 没有需要倒冲的分录；其他为错误信息
	 */
	public static String autoBackFlushStock(Map<String, Object> backFlushBillParam) {
		// Returns "" after a successful push, "audit" when nothing applies, "F" when no component
		// row is due, or an error text prefixed by the operation-specific failure text.
		QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
		DynamicObject[] mftStocks = BusinessDataServiceHelper.load((String) backFlushBillParam.get("stockname"),
				getSelectPro((String) backFlushBillParam.get("stockname")), new QFilter[] { qfilter });
		// No component bill for the order entry counts as nothing to do rather than an error.
		if (mftStocks == null || mftStocks.length == 0) {
			return "audit";
		}
		// Only the first component bill found for the order entry is used.
		DynamicObject mftStock = mftStocks[0];
		DynamicObject transactiontype = mftStock.getDynamicObject("transactiontypeid");
		// backflushmore allows pushing beyond the sendable quantity in qualityJudge; isbackflush
		// gates automatic runs on audit.
		boolean backflushmore = transactiontype.getBoolean("backflushmore");
		boolean isbackflush = transactiontype.getBoolean("isbackflush");

		List<DynamicObject> needPushList = new ArrayList<>();
		HashMap<Object, BigDecimal> defaultQtyList = new HashMap<>();
		// 判断单据事务类型是否需要倒冲
		if ("audit".equals(backFlushBillParam.get("operationkey")) && !isbackflush) {
			// On audit, a transaction type that does not backflush stops here before any row is
			// checked.
			return "audit";
		}
		// The prefix is empty for any operation key other than audit or backflush; it is only
		// added to error results.
		String backInfo = "";
		if ("audit".equals(backFlushBillParam.get("operationkey"))) {
			backInfo = ResManager.loadKDString("自动倒冲失败,", "AutoBackFlushUtils_6", "scmc-mm-mdc", new Object[0]);
		} else if ("backflush".equals(backFlushBillParam.get("operationkey"))) {
			backInfo = ResManager.loadKDString("倒冲失败,", "AutoBackFlushUtils_7", "scmc-mm-mdc", new Object[0]);
		}
		// 处理分录信息
		dealStock(mftStock, backFlushBillParam, backflushmore, needPushList, defaultQtyList);

		// 根据过滤完的分录信息下推目标单
		if (!needPushList.isEmpty()) {
			// needPushList and defaultQtyList were filled by dealStock, and the quantities in
			// defaultQtyList are keyed by component entry pk.
			String autoPushAndSubmitStr = autoPushAndSubmit(mftStock, needPushList, defaultQtyList, backFlushBillParam);
			if ("".equals(autoPushAndSubmitStr)) {
				return "";
			} else {
				return backInfo + autoPushAndSubmitStr;
			}
		} else {
			// 没有需要倒冲的分录
			return "F";
		}
	}

	/**
	 * beginworkbf is selected only for the two stock entities from which qualityJudge reads it.
	 */
	private static String getSelectPro(String name) {
		String fields = "org,transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore"
				+ ",orderentryid,baseqty,stockentry,stockentry.cansendqty,"
				+ "stockentry.backflushtime,stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,"
				+ "stockentry.qtytype,stockentry.overissuecontrl," + "stockentry.demandqty,stockentry.fixscrap,"
				+ "stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,"
				+ "stockentry.actissueqty,stockentry.issuemode,"
				+ "stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype,stockentry.processseq,stockentry.oprno";
		if("pom_mftstock".equals(name)|| "prop_mftstock".equals(name) ) {
			fields += ",stockentry.beginworkbf";
		}
		return fields;
	}

	/**
	 * 判断分录是否满足倒冲，满足则加入待下推列表
	 * 
	 * @param needPushList
	 */
	private static void dealStock(DynamicObject mftStock, Map<String, Object> backFlushBillParam, boolean backflushmore,
			List<DynamicObject> needPushList, HashMap<Object, BigDecimal> defaultQtyList) {
		// Picks the component rows due for backflush for one source entry and records the quantity
		// to push for each.
		BigDecimal baseQty = mftStock.getBigDecimal("baseqty");
		DynamicObjectCollection stockEntry = mftStock.getDynamicObjectCollection("stockentry");
		// 源单分录与组件清单分录组合成key
		String sourceEntryid = backFlushBillParam.get("entryid").toString();
		// The source letter plus the source entry id plus each component entry pk builds the same
		// composite keys getBFQty builds, so stored backflush records can be found.
		String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
		List<String> existEntryIds = new ArrayList<>(10);
		for (int j = 0; j < stockEntry.size(); j++) {
			existEntryIds.add(sourcebillentry + "," + sourceEntryid + ","
					+ stockEntry.get(j).getPkValue().toString());
		}
		// One lookup covers every component row of this bill instead of one query per row.
		Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
		// 只有工序类单据处理工序判定逻辑
		String processseqAndoprno = null;
		// For process bills the report's processseq@@oprno, e.g. "10@@0020", must match the
		// component row's own pair before the row is pushed.
		String processStr = getProcessStr();
		if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
			processseqAndoprno = backFlushBillParam.get("processseq") + "@@" + backFlushBillParam.get("oprno");
		}
		for (int j = 0; j < stockEntry.size(); j++) {
			DynamicObject mftstockEntryObj = stockEntry.get(j);

			HashMap<String, Object> judgeParam = new HashMap<>();
			List<Object> list = unExistRes.get(sourcebillentry + "," + sourceEntryid + ","
					+ stockEntry.get(j).getPkValue().toString());
			// A row with no stored record counts as nothing backflushed yet.
			if (list == null) {
				judgeParam.put("baseBFQty", BigDecimal.ZERO);
			} else {
				judgeParam.put("baseBFQty", list.get(0));
			}
			judgeParam.put("mftstockEntryObj", mftstockEntryObj);
			judgeParam.put("accQty", (BigDecimal) backFlushBillParam.get("baseqty"));
			judgeParam.put("baseQty", baseQty);
			judgeParam.put("backflushmore", backflushmore);

			// qualityJudge always sets isPass; qualitydefault is present only when isPass is true.
			HashMap<String, Object> judgeResult = qualityJudge(judgeParam, backFlushBillParam);
			// excuteAuto receives the result map before isPass is read, so any change it makes to
			// isPass or qualitydefault takes effect below.
			TailDiffBackFlushHelper.excuteAuto(judgeResult, judgeParam, backFlushBillParam);
			boolean isPass = (boolean) judgeResult.get("isPass");
			// 通过倒冲判定
			if (isPass) {
				// 只有工序类单据处理工序判定逻辑
				if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
					String processseqAndoprno2 = mftstockEntryObj.get("processseq") + "@@"
							+ mftstockEntryObj.get("oprno");
					if (processseqAndoprno2.equals(processseqAndoprno)) {
						needPushList.add(mftstockEntryObj);
					}
				} else {
					needPushList.add(mftstockEntryObj);
				}
				// The quantity is recorded even when the process check drops the row; handleTarget
				// only applies it to target rows that were pushed.
				BigDecimal qualitydefault = (BigDecimal) judgeResult.get("qualitydefault");
				defaultQtyList.put(mftstockEntryObj.getPkValue(), qualitydefault);
			}
		}
	}

	/**
	 * Matched as whole names after splitting on commas, not as a substring.
	 */
	private static String getProcessStr() {
		return "sfc_processreportbill,sfc_protransferbill,sfc_manftech";
	}

	/**
	 * Any entity not listed here maps to A.
	 */
	private static String getSourcebillStr(String entityname) {
		// The letter is the first part of the composite backflush key; for the entities that
		// updateBFStatusByEntryId handles it must give the same letter.
		String sourcebillStr = "A";
		if ("pom_mftorderreport".equals(entityname)) {
			sourcebillStr = "B";
		} else if ("prop_mftorderreport".equals(entityname)) {
			sourcebillStr = "H";
		} else if ("prop_processreportbill".equals(entityname)) {
			sourcebillStr = "I";
		}else if ("sfc_processreportbill".equals(entityname)) {
			sourcebillStr = "C";
		} else if ("sfc_protransferbill".equals(entityname)) {
			sourcebillStr = "D";
		} else if ("sfc_manftech".equals(entityname)) {
			sourcebillStr = "F";
		} else if ("im_mdc_mftreturnbill".equals(entityname)) {
			sourcebillStr = "G";
		}
		return sourcebillStr;
	}

	/**
	 * 分录自动下推目标单、保存、提交、审核
	 */
	private static String autoPushAndSubmit(DynamicObject mftStock, List<DynamicObject> needPushList,
			HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {
		// 设置下推参数
		PushArgs pushArgs = new PushArgs();
		// Pushes the chosen component rows to the target entity with the given conversion rule,
		// then saves, submits and audits the result. Returns "" on success or a message naming the
		// step that failed; a submit or audit failure first tries to roll back the saved bills.
		String targetBillName = (String) backFlushBillParam.get("targetname");
		pushArgs.setSourceEntityNumber((String) backFlushBillParam.get("stockname"));
		pushArgs.setTargetEntityNumber(targetBillName);
		pushArgs.setHasRight(false);
		pushArgs.setRuleId((String) backFlushBillParam.get("botpid"));
		// With a conversion report, each source bill report carries its failure message, which is
		// gathered below.
		pushArgs.setBuildConvReport(true);
		// 设置下推的明细数据集合
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(needPushList.size());
		// Every selected row points to the same component bill pk and picks one stockentry row by
		// its pk.
		for (DynamicObject purId : needPushList) {
			ListSelectedRow srcBill1 = new ListSelectedRow(mftStock.getPkValue());
			srcBill1.setEntryEntityKey("stockentry");
			srcBill1.setEntryPrimaryKeyValue(purId.getPkValue());
			needPushRows.add(srcBill1);
		}
		if (needPushRows.isEmpty()) {
			return ResManager.loadKDString("对应的组件清单没有需要倒冲的数据。", "AutoBackFlushUtils_10", "scmc-mm-mdc",
					new Object[0]);
		}
		pushArgs.setSelectedRows(needPushRows);

		// 调用下推服务，返回转化结果
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		// Appending a null message yields the text "null"; with no report text added, the check
		// below treats that as no error.
		StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			errMessage.append(billReport.getFailMessage());
		}
		if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
			if (StringUtils.equals("im_mdc_mftreturnorder", targetBillName)) {
				return String.format(ResManager.loadKDString("下推退料单失败：%s", "AutoBackFlushUtils_26",
						"scmc-mm-mdc", new Object[0]), errMessage);
			} else {
				return String.format(ResManager.loadKDString("下推领料单失败：%s", "AutoBackFlushUtils_11",
						"scmc-mm-mdc", new Object[0]), errMessage);
			}
		}
		MainEntityType targetMainType = EntityMetadataCache
				.getDataEntityType((String) backFlushBillParam.get("targetname"));
		// The target bills come from the push result in memory; nothing is saved until the save
		// operation below.
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);
		// Must run before the auto-match filter and before the billCanbfqty map is built, since it
		// sets the quantities and source entry ids both rely on.
		handleTarget(targetBillObjs, defaultQtyList, backFlushBillParam);

		// 筛选需要自动匹配库存的目标单
		List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
		// Only targets flagged isautomatch go through the matching rule; a non-empty rule result
		// is returned as the error before anything is saved.
		for (DynamicObject targetBillObj : targetBillObjs) {
			boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
			if (isAutoMatch) {
				needBackFlushTargetBills.add(targetBillObj);
			}
		}

		// 若存在需要进行匹配的单据，执行匹配规则
		if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
			String ruleRes = StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, "false", null, null);
			if (!"".equals(ruleRes)) {
				return ruleRes;
			}
		}
		Map<String, BigDecimal> billCanbfqty = new HashMap<>(targetBillObjs.size());
		// 获取源单-组件清单和目标单实际数量的map
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : coll) {
				// Keys are srcbillentryid@mainbillentryid after handleTarget has rewritten
				// srcbillentryid, e.g. "1001@2002" mapped to 5; rows split by the matching rule
				// add up under their key. The map reaches only the save
				// operation, as JSON in the billCanbfqtyStr option variable.
				String billKey = billentry.getString("srcbillentryid") + "@" + billentry.getString("mainbillentryid");
				billCanbfqty.merge(billKey, billentry.getBigDecimal("baseqty"), BigDecimal::add);
			}
		}
		String billCanbfqtyStr = JSON.toJSONString(billCanbfqty);
		// 保存下推的领料单或退料单
		String billName = (String) backFlushBillParam.get("targetname");
		// Each getOperateOption call builds a new option, so billCanbfqtyStr reaches only the save
		// operation.
		OperateOption saveOption = getOperateOption();
		saveOption.setVariableValue("billCanbfqtyStr", billCanbfqtyStr);
		OperationResult saveResult = OperationServiceHelper.executeOperate("save",
				billName, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
		// On a failed save no rollback runs here; the message is built from getErrDetail.
		if (!saveResult.isSuccess()) {
			if ("im_mdc_mftreturnorder".equals(billName)) {
				return String.format(ResManager.loadKDString("保存退料单失败：%s", "AutoBackFlushUtils_22", "scmc-mm-mdc",
						new Object[0]), getErrDetail(saveResult));
			} else {
				return String.format(ResManager.loadKDString("保存领料单失败：%s", "AutoBackFlushUtils_12", "scmc-mm-mdc",
						new Object[0]), getErrDetail(saveResult));
			}
		}
		// 获取保存成功的列表
		List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();

		// Only bills whose save succeeded are submitted, and the same options serve both submit
		// and audit.
		OperateOption submitOption = getOperateOption();
		// 提交
		OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
				(String) backFlushBillParam.get("targetname"), saveSuccessPkIds.toArray(), submitOption);
		// The rollback's own result is ignored here; the message reports the submit failure.
		if (!submitResult.isSuccess()) {
			// 删除已保存单据
			delFaildResult(saveSuccessPkIds, backFlushBillParam);
			if ("im_mdc_mftreturnorder".equals(billName)) {
				return String.format(ResManager.loadKDString("提交退料单失败：%s", "AutoBackFlushUtils_23", "scmc-mm-mdc",
						new Object[0]), getErrDetail(submitResult));
			} else {
				return String.format(ResManager.loadKDString("提交领料单失败：%s", "AutoBackFlushUtils_13", "scmc-mm-mdc",
						new Object[0]), getErrDetail(submitResult));
			}
		}

		List<Object> successPkIds = submitResult.getSuccessPkIds();
		// 审核
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
				(String) backFlushBillParam.get("targetname"), submitResult.getSuccessPkIds().toArray(), submitOption);
		// The audit attempt covers the bills whose submit succeeded; on failure the rollback
		// outcome picks the message.
		if (!auditResult.isSuccess()) {
			// 删除已保存单据
			String res = delFaildResult(successPkIds, backFlushBillParam);
			// "success" means every reloaded bill already has status C, so the audit is treated as
			// done and no error is returned.
			if ("success".equals(res)) {
				return "";
			}
			// "" means the rollback finished, so the audit error is reported; any other value
			// means the rollback stopped part way and bills may remain.
			if ("".equals(res)) {
				if ("im_mdc_mftreturnorder".equals(billName)) {
					return String.format(ResManager.loadKDString("审核退料单失败：%s", "AutoBackFlushUtils_24", "scmc-mm-mdc",
							new Object[0]), getErrDetail(auditResult));
				} else {
					return String.format(ResManager.loadKDString("审核领料单失败：%s", "AutoBackFlushUtils_14", "scmc-mm-mdc",
							new Object[0]), getErrDetail(auditResult));
				}
			} else {
				if ("im_mdc_mftreturnorder".equals(billName)) {
					return ResManager.loadKDString("审核退料单失败，可能会存在未删除的退料单。", "AutoBackFlushUtils_25",
							"scmc-mm-mdc", new Object[0]);
				}

				return ResManager.loadKDString("审核领料单失败，可能会存在未删除的领料单。", "AutoBackFlushUtils_15",
						"scmc-mm-mdc", new Object[0]);
			}
		}
		return "";
	}

	/**
	 * 删除失败的单据
	 * 
	 * @param successPkIds
	 * @param backFlushBillParam
	 * @return
	 */
	private static String delFaildResult(List<Object> successPkIds, Map<String, Object> backFlushBillParam) {
		// Reloads billstatus for the given ids. If each loaded bill is already C the bills are
		// left as they are and "success" is returned, which includes the case of no ids at all.
		// Otherwise every loaded bill, the C ones as well, is handed to delFaildResultDym.
		List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
		List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
		// 查询单据状态
		DynamicObject[] loads = BusinessDataServiceHelper.load((String) backFlushBillParam.get("targetname"),
				"billstatus", new QFilter[] { new QFilter("id", "in", successPkIds) });
		for (DynamicObject load : loads) {
			purinBillDymList.add(load);
			if (!"C".equals(load.getString("billstatus"))) {
				auditPkIds.add(load.getPkValue());
			}
		}
		if (auditPkIds.isEmpty()) {
			return "success";
		}
		return delFaildResultDym(purinBillDymList, backFlushBillParam);
	}

	/**
	 * 删除失败的单据
	 * 
	 * @param purinBillDymList
	 * @param backFlushBillParam
	 * @return
	 */
	private static String delFaildResultDym(List<DynamicObject> purinBillDymList,
			Map<String, Object> backFlushBillParam) {
		// Undoes target bills by status: C bills are unaudited, B bills unsubmitted, and all of
		// them plus the rest are then deleted. The first failing step returns its message and
		// stops, so later steps never run. "" means every step succeeded.
		Set<Object> auditPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
		Set<Object> submitPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
		Set<Object> delPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
		OperateOption option = getOperateOption();
		for (DynamicObject purinBillDym : purinBillDymList) {
			if ("C".equals(purinBillDym.getString("billstatus"))) {
				auditPkIds.add(purinBillDym.getPkValue());
			} else if ("B".equals(purinBillDym.getString("billstatus"))) {
				submitPkIds.add(purinBillDym.getPkValue());
			} else {
				delPkIds.add(purinBillDym.getPkValue());
			}
		}
		// Unaudit runs before unsubmit; a failure here leaves both the C and B bills untouched.
		if (!auditPkIds.isEmpty()) {
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
					(String) backFlushBillParam.get("targetname"), auditPkIds.toArray(), option);
			if (!unAuditResult.isSuccess()) {
				logger.info("unaudit倒冲领料单失败：" + auditPkIds + getErrDetail(unAuditResult));
				return ResManager.loadKDString("反审核倒冲领料单失败。", "AutoBackFlushUtils_16", "scmc-mm-mdc",
						new Object[0]);
			}
			// Unaudited bills join the delete set directly, without an unsubmit step.
			delPkIds.addAll(auditPkIds);
		}
		if (!submitPkIds.isEmpty()) {
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit",
					(String) backFlushBillParam.get("targetname"), submitPkIds.toArray(), option);
			if (!unSubmitResult.isSuccess()) {
				logger.info("unsubmit倒冲领料单失败：" + submitPkIds + getErrDetail(unSubmitResult));
				return ResManager.loadKDString("撤销倒冲领料单失败。", "AutoBackFlushUtils_17", "scmc-mm-mdc",
						new Object[0]);
			}
			delPkIds.addAll(submitPkIds);
		}
		// A single delete covers every bill that reached this point.
		OperationResult delResult = OperationServiceHelper.executeOperate("delete",
				(String) backFlushBillParam.get("targetname"), delPkIds.toArray(), option);
		if (!delResult.isSuccess()) {
			logger.info("delete倒冲领料单失败：" + delPkIds + getErrDetail(delResult));
			return ResManager.loadKDString("删除倒冲领料单失败。", "AutoBackFlushUtils_18", "scmc-mm-mdc", new Object[0]);
		}
		return "";
	}

	/**
	 * Builds a new option on each call with warnings and interaction ignored, strict validation
	 * on, validation ignored and workflow off.
	 */
	private static OperateOption getOperateOption() {
		OperateOption saveOption = OperateOption.create();
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("strictvalidation", String.valueOf(true));
		saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
		saveOption.setVariableValue("WF", "false");
		return saveOption;
	}

	/**
	 * Sets business date, quantities and source links on each pushed target bill. Quantities are
	 * matched by comparing each target row's srcbillentryid with the component entry pks in
	 * defaultQtyList, so they must be set before srcbillentryid is overwritten with the source
	 * entry id below.
	 */
	private static void handleTarget(List<DynamicObject> targetBillObjs, HashMap<Object, BigDecimal> defaultQtyList,
			Map<String, Object> backFlushBillParam) {
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			// 赋值业务日期
			targetBillObj.set("biztime", backFlushBillParam.get("biztime"));
			// 设置基本单位数量，数量与第二数量由基本单位数量换算
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject mftorderEntryObj = coll.get(i);
				// Material master, base unit, unit and second unit feed the unit conversions
				// below; a missing second unit gives a second quantity of 0.
				DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
				DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
				DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
				DynamicObject unit2nd = mftorderEntryObj.getDynamicObject("unit2nd");

				for (Map.Entry<Object, BigDecimal> entry : defaultQtyList.entrySet()) {
					if (entry.getKey().equals(mftorderEntryObj.get("srcbillentryid"))) {
						// 获取数量
						mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, entry.getValue()));
						// Example: a due quantity of 7.456 with a base unit of precision 2 and
						// half-up rounding is stored as 7.46; qty and qtyunit2nd are converted
						// from the unrounded value.
						mftorderEntryObj.set("baseqty", processPrecision(entry.getValue(), baseunit));
						mftorderEntryObj.set("qtyunit2nd", getQtyByUnit(masterid, baseunit, unit2nd, entry.getValue()));
					}
				}

				// 设置源单信息
				mftorderEntryObj.set("srcbillnumber", backFlushBillParam.get("billno"));
				// After this, srcbillid, srcbillnumber and srcbillentryid point at the source bill
				// entry, not at the component bill.
				mftorderEntryObj.set("srcbillid", backFlushBillParam.get("id"));
				mftorderEntryObj.set("srcbillentryid", backFlushBillParam.get("entryid"));
				mftorderEntryObj.set("srcbillentity", backFlushBillParam.get(KEY_BILLENTITY));

			}
		}
		// 处理账簿日期
		StockBackFlushUtils.initBookDate(targetBillObjs);
	}

	/**
	 * Decides whether one component row is due and how much to push. The row must match the
	 * backflush time derived from the source entity and pass the backflush, issue mode and
	 * start-of-work checks. The due quantity is then capped by the sendable quantity where
	 * over-issue is not allowed and must exceed the quantity already backflushed. Returns isPass
	 * and, when true, qualitydefault.
	 */
	private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,
			Map<String, Object> backFlushBillParam) {

		BigDecimal qualityA = (BigDecimal) judgeParam.get("accQty");
		HashMap<String, Object> result = new HashMap<>();

		DynamicObject mftstockEntryObj = (DynamicObject) judgeParam.get("mftstockEntryObj");
		BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
		boolean backflushmore = (boolean) judgeParam.get("backflushmore");// 是否允许倒冲超发

		String backflushtime = mftstockEntryObj.getString("backflushtime");
		String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
		String isbackflush = mftstockEntryObj.getString("isbackflush");
		String issuemode = mftstockEntryObj.getString("issuemode");
		DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
		int precision = materialunitid.getInt("precision");
		String newBackFlushTime = "";

		String billName = (String) backFlushBillParam.get(KEY_BILLENTITY);
		String stockName = (String) backFlushBillParam.get("stockname");

		// Inbound and return bills map to time A, report and transfer bills to B, sfc_manftech to
		// C; any other entity keeps "", which matches no row's backflush time unless that time is
		// also empty.
		if ("im_mdc_mftmanuinbill".equals(billName) || "im_mdc_omcmplinbill".equals(billName)
				|| "im_mdc_ominbill".equals(billName) || "im_mdc_mftreturnbill".equals(billName)) {
			newBackFlushTime = "A";
		} else if ("pom_mftorderreport".equals(billName) || "sfc_processreportbill".equals(billName)
				|| "sfc_protransferbill".equals(billName) || "prop_mftorderreport".equals(billName)) {
			newBackFlushTime = "B";
		} else if ("sfc_manftech".equals(billName)) {
			newBackFlushTime = "C";
		}
		// Other stock entities keep FALSE, so only the two stock entities below can fail the check
		// on this flag.
		Boolean beginworkbf = Boolean.FALSE;
		if ("pom_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
			beginworkbf = mftstockEntryObj.getBoolean("beginworkbf");
		}

		// Time C needs isbackflush B, issue mode A and beginworkbf set; the other times need a
		// matching backflush time, isbackflush B, an issue mode other than C and beginworkbf
		// unset.
		if ("C".equals(newBackFlushTime)) {
			if (!"B".equals(isbackflush) || !"A".equals(issuemode) || !beginworkbf) {
				result.put("isPass", Boolean.FALSE);
				return result;
			}
		} else {
			if (!newBackFlushTime.equals(backflushtime) || !"B".equals(isbackflush) || "C".equals(issuemode)
					|| beginworkbf) {
				result.put("isPass", Boolean.FALSE);
				return result;
			}
		}
		// 判定完毕-》倒冲时间和是否倒冲均满足，需要进行数量比较

		// 按汇报数量占订单数量的比例计算应倒冲数量
		BigDecimal demandqty = mftstockEntryObj.getBigDecimal("demandqty");
		BigDecimal cansendqty = mftstockEntryObj.getBigDecimal("cansendqty");
		BigDecimal actissueqty = mftstockEntryObj.getBigDecimal("actissueqty");
		// Due quantity is reported quantity times demand divided by order base quantity, at the
		// unit's precision. Example: 30 reported of 100 with demand 250 at precision 2 gives
		// 75.00. A zero order base quantity throws ArithmeticException.
		BigDecimal qualityT = qualityA.multiply(demandqty).divide(baseQty, precision,
				AutoBackFlushUtils.getRoundType(materialunitid));

		// 数量类型为B时按需求数量减实发数量计算，下推退料单时不倒冲
		if ("B".equals(mftstockEntryObj.getString("qtytype"))) {
			// Example: demand 250 with 200 already issued gives 50; for return targets such a row
			// is never due.
			qualityT = demandqty.subtract(actissueqty);
			if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
					|| "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {
				result.put("isPass", Boolean.FALSE);
				return result;
			}
		}
		BigDecimal qualitydefault;
		// Return targets push the computed quantity with no sendable cap.
		if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
				|| "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {
			qualitydefault = qualityT;
		} else {
			// Example without over-issue: due 75 with 60 sendable pushes 60; with 0 or less
			// sendable the row fails; due 40 with 60 sendable pushes 40.
			if (!backflushmore) {
				// 不允许倒冲超发
				if ((qualityT.compareTo(cansendqty)) > 0) {
					// 可下推的数量为<=0
					if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
						result.put("isPass", Boolean.FALSE);
						return result;
					}
					// 取可下推的数量
					qualitydefault = cansendqty;
				} else {
					// 小于可下推的数量直接按照倒冲结果
					qualitydefault = qualityT;
				}
			} else {
				// 允许倒冲超发
				if ("A".equals(overissuecontrl)) {
					// 按照倒冲结果算
					qualitydefault = qualityT;
				} else {
					// When over-issue is allowed but control is not A, the same sendable cap as
					// above applies.
					if ((qualityT.compareTo(cansendqty)) > 0) {
						// 可下推的数量为<=0
						if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
							result.put("isPass", Boolean.FALSE);
							return result;
						}
						// 取可下推的数量
						qualitydefault = cansendqty;
					} else {
						// 小于可下推的数量直接按照倒冲结果
						qualitydefault = qualityT;
					}
				}
			}
		}

		if ((qualitydefault.compareTo(BigDecimal.ZERO)) <= 0) {
			result.put("isPass", Boolean.FALSE);
			return result;
		}
		// Example: pushing 60 when 60 is already backflushed fails; it passes only while the
		// already backflushed quantity is below the quantity to push.
		if ((qualitydefault.compareTo((BigDecimal) judgeParam.get("baseBFQty"))) <= 0) {
			// 已倒冲数量不小于应倒冲数量时不倒冲
			result.put("isPass", Boolean.FALSE);
			return result;
		}
		result.put("qualitydefault", qualitydefault);
		result.put("isPass", Boolean.TRUE);
		return result;
	}

	/**
	 * 根据基本单位数量，获取物料对应单位的数量
	 * 
	 * @param masterid
	 * @param baseunit
	 * @param unit
	 * @param baseqty
	 * @return
	 */
	public static BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
			BigDecimal baseqty) {
		// Converts a base-unit quantity into the given unit through the material's conversion. A
		// null unit or no conversion record gives 0. Example: base quantity 12 with numerator 1,
		// denominator 6 and precision 0 gives 2.
		if (unit == null) {
			return BigDecimal.ZERO;
		}
		DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(),
				(Long) baseunit.getPkValue(), (Long) unit.getPkValue());
		if (muConv == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal numerator = muConv.getBigDecimal("numerator");
		BigDecimal denominator = muConv.getBigDecimal("denominator");
		int precision = unit.getInt("precision");

		// Rounded at the target unit's precision with its rounding code; a zero denominator throws
		// ArithmeticException.
		return baseqty.multiply(numerator).divide(denominator, precision, AutoBackFlushUtils.getRoundType(unit));
	}

	private static String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		// Removes "</br>" from the main message and from every error or validation message, then
		// joins them without separators.
		errDetail.append(optResult.getMessage().replaceAll("</br>", ""));
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage().replaceAll("</br>", ""));
		}
		return errDetail.toString();
	}

	/**
	 * 数量控制精度
	 * 
	 * @param qty
	 * @param unit
	 * @return
	 */
	public static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
		// Example: 3.14159 with precision 2 and rounding code "2" gives 3.14.
		int precision = unit.getInt("precision");
		return qty.setScale(precision, getRoundType(unit));
	}

	public static int getRoundType(DynamicObject unit) {
		String precisionAccount = unit.getString("precisionaccount");
		// 0 equals BigDecimal.ROUND_UP, so an unlisted code rounds away from zero like "3".
		// Example at precision 2: 2.341 gives 2.34 with "1" or "2" and 2.35 with "3".
		int roundType = 0;
		switch (precisionAccount) {
		case "1":
			roundType = BigDecimal.ROUND_HALF_UP;
			break;
		case "2":
			roundType = BigDecimal.ROUND_DOWN;
			break;
		case "3":
			roundType = BigDecimal.ROUND_UP;
			break;
		default:
			break;
		}
		return roundType;
	}

	/**
	 * 判断是否为生产入库单或工序汇报单的审核操作
	 * 
	 * @param backFlushBillParam
	 * @return
	 */
	private static boolean isFromSfcReportAudit(Map<String, Object> backFlushBillParam) {
		String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
		Set<String> cansourcebills = new HashSet<>(2);
		cansourcebills.add("A");
		cansourcebills.add("C");
		if (cansourcebills.contains(sourcebillentry) && "audit".equals(backFlushBillParam.get("operationkey"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The text of the "data" entry serves as the inventory cache key, so rows with equal data
	 * share one query and one result list.
	 */
	private static String getInvParamKeyString(Map<String, Object> params) {
		return params.get("data").toString();
	}

	/**
	 * Caps target row quantities by available stock in two passes: first it queries inventory once
	 * per distinct key, then adjusts each row, drops rows whose qty is 0 and drops bills left with
	 * no rows. Removals are collected first and applied after each loop, so the indexed loops do
	 * not skip elements.
	 */
	private static void initTargetByInvQty(List<DynamicObject> targetBillObjs, Map<String, Object> backFlushBillParam) {
		List<DynamicObject> removeList = new ArrayList<>(16);
		Map<String, List<Map<String, Object>>> invCacheMap = new HashMap<>(16);
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject mftorderEntryObj = coll.get(i);
				Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(mftorderEntryObj,
						targetBillObj.getDynamicObject("org"));
				String paramsKeyString = getInvParamKeyString(params);
				if (invCacheMap.containsKey(paramsKeyString)) {
					continue;
				}
				// A new query service is created for each distinct key; repeated keys skip the
				// query through the continue above.
				InvRealAccQueryService invReal = new InvRealAccQueryService();
				// 查询即时库存
				List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
				DynamicObject material = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
				String materialName = material.getString("name");
				String materialNumber = material.getString("number");
				logger.info(
						"查询即时库存" + materialName + materialNumber + params.toString() + "结果：" + invQtys.toString());
				invCacheMap.put(paramsKeyString, invQtys);
			}
		}
		// 按即时库存调整数量，移除数量为0的分录和单据
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			List<DynamicObject> removeEntryList = new ArrayList<>(16);
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject mftorderEntryObj = coll.get(i);
				Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(mftorderEntryObj,
						targetBillObj.getDynamicObject("org"));
				String paramsKeyString = getInvParamKeyString(params);
				List<Map<String, Object>> invQtys = invCacheMap.get(paramsKeyString);
				// The cached list is shared, so stock used by one row reduces what later rows with
				// the same key can take.
				setInvQty(invQtys, mftorderEntryObj);
				if (mftorderEntryObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
					removeEntryList.add(mftorderEntryObj);
				}
			}
			if (!removeEntryList.isEmpty()) {
				for (int i = 0; i < removeEntryList.size(); i++) {
					coll.remove(removeEntryList.get(i));
				}
			}
			if ((coll == null || coll.isEmpty())) {
				removeList.add(targetBillObj);
			}
		}
		if (!removeList.isEmpty()) {
			for (int i = 0; i < removeList.size(); i++) {
				targetBillObjs.remove(removeList.get(i));
			}
		}

	}

	/**
	 * Example with 10 available: a row of 6 keeps 6 and leaves 4; a row of 7 is capped to 4 and
	 * leaves 4 minus 7 = -3; a third row then finds no positive stock and is zeroed.
	 */
	private static String setInvQty(List<Map<String, Object>> invQtys, DynamicObject entry) {
		// 按可用库存设置分录数量
		BigDecimal avbbaseqty = BigDecimal.ZERO;
		// With no inventory rows the map stays null and the entry is zeroed in the else branch.
		Map<String, Object> map = null;
		if (invQtys != null && !invQtys.isEmpty()) {
			// 取第一条即时库存
			map = invQtys.get(0);
			// The first inventory row only is used, and its value is parsed from text into a
			// BigDecimal.
			avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
		}
		BigDecimal baseqty = entry.getBigDecimal("baseqty");
		if (map != null && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
			if (map != null && baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
				entry.set("baseqty", map.get("avbbaseqty"));
				entry.set("qtyunit2nd", map.get("avbbtndqty"));
				entry.set("qty", map.get("avbbqty"));
			}
			// 设置库存-倒冲数量
			if (map != null) {
				// The original, uncapped base quantity is subtracted, so the remaining stock can
				// drop below zero.
				map.put("avbbaseqty", avbbaseqty.subtract(baseqty));
			}
		} else {
			// 分录数量设置为0
			entry.set("baseqty", BigDecimal.ZERO);
			entry.set("qtyunit2nd", BigDecimal.ZERO);
			entry.set("qty", BigDecimal.ZERO);
		}
		return "";
	}
}
