/*
 * Replaces a proposed backflush quantity with the full remaining unissued quantity in two cases.
 * The first is when the proposal exceeds what is left; the second is when it falls short by no
 * more than a per-organization number of smallest units. Each organization enables this with the
 * "isadjustbf" parameter and sets the unit count with "adjustbfcoe". caleAutoNowbfqtyTailDiff
 * rewrites "qualitydefault" in a judgement result for one stock entry, and caleNowbfqtyTailDiff
 * rewrites "nowbfqty" on a list of issue-bill entries. Both also compare the summed base quantity
 * of the source bills, located through the field names in the reflect map, with the order
 * quantity. Organization parameters and per-order source totals are cached in instance maps, so
 * lookups are reused across calls on one instance.
 */
package kd.scmc.im.business.mdc.backflush;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.model.MftStockEntryBFModel;
import kd.scmc.im.common.mdc.utils.AppParameterUtils;

/**
 * 尾差反冲
 */
public class TailDiffBackFlush {
	private static final Log logger = LogFactory.getLog(TailDiffBackFlush.class);
	/**
	 * Source-bill base quantity totals keyed by order entry ID, filled only by
	 * caleAutoNowbfqtyTailDiff and never cleared. A null total is stored when nothing is found,
	 * and it reads as missing, so the next call queries again.
	 */
	private Map<Long, BigDecimal> mSrcBillBaseQtyMap = new HashMap<>(16);
	/**
	 * Parameter maps keyed by organization ID alone, filled by getAppParameterByOrg. An empty map
	 * is cached when the lookup returns none.
	 */
	private Map<Long, Map<String, Object>> mAppParam = new HashMap<>(16);
	/**
	 * Keys read from this map are sourcebillNumber, entryName, mftentryidName, entryIdName,
	 * baseqtyName and mftentryidType. An empty map makes caleAutoNowbfqtyTailDiff return without
	 * change.
	 */
	private Map<String, String> mReflectInfoMap = new HashMap<>(16);
	/**
	 * The entity queried by getMftstocks; it also selects the application whose parameters are
	 * read.
	 */
	private String mStockName = "";

	/**
	 * 构造函数
	 * 
	 * @param stockName
	 *            备料/领料单标识，如:om_mftstock;om_componentlist
	 * @param reflectInfoMap
	 *            映射关系字段
	 * 
	 */
	public TailDiffBackFlush(String stockName, Map<String, String> reflectInfoMap) {
		// Both values are kept as given, so later changes the caller makes to the map are seen
		// here.
		this.mStockName = stockName;
		this.mReflectInfoMap = reflectInfoMap;
	}

	/**
	 * 计算反写生产订单尾差数量非最后一次反冲
	 * 
	 * @param srcBillRowMap
	 *            同一事务中从源单获取尚未关闭的反冲数量
	 * @param judgeResult
	 *            反写生产订单判定结果
	 * @param judgeParam
	 *            反写生产订单判定参数
	 */
	public void caleAutoNowbfqtyTailDiff(ThreadLocal<Map<Long, List<Map<String, Object>>>> srcBillRowMap,
			Map<String, Object> judgeResult, HashMap<String, Object> judgeParam) {

		logger.info("caleAutoNowbfqtyTailDiff begin");
		logger.info(
				String.format("judgeResult=%s;judgeParam=%s;mStockName=%s", judgeResult, judgeParam, this.mStockName));

		// judgeParam must hold "mftstockEntryObj", whose parent supplies the order entry ID and
		// org, and "baseQty". judgeResult must hold a non-null "isPass" and a "qualitydefault".
		DynamicObject mftstockEntryObj = (DynamicObject) judgeParam.get("mftstockEntryObj");
		Long mftentryid = 0L;

		DynamicObject orgscObj = null;
		if (mftstockEntryObj != null) {
			DynamicObject mftStock = (DynamicObject) mftstockEntryObj.getParent();

			mftentryid = (Long) mftStock.get("orderentryid.id");
			orgscObj = mftStock.getDynamicObject("org");
		}

		boolean isPass = (boolean) judgeResult.get("isPass");
		// Nothing changes without an entry, an org, or a passing judgement.
		if (orgscObj == null || !isPass) {
			return;
		}

		Map<String, Object> appParams = getAppParameterByOrg((Long) orgscObj.getPkValue(), this.mStockName);
		// A missing isadjustbf means the adjustment is off, and a missing adjustbfcoe allows one
		// unit of shortfall.
		Boolean isadjustbf = appParams.get("isadjustbf") == null ? false : (Boolean) appParams.get("isadjustbf");
		Integer adjustbfcoeInt = appParams.get("adjustbfcoe") == null ? 1 : (Integer) appParams.get("adjustbfcoe");
		logger.info(String.format("isadjustbf=%s;adjustbfcoeInt=%s", isadjustbf, adjustbfcoeInt));
		if (!isadjustbf.booleanValue()) {
			return;
		}

		Map<String, String> reflectInfoMap = this.mReflectInfoMap;
		if (!(reflectInfoMap.size() > 0)) {
			return;
		}

		// The cached total is reused when present, so a query runs only once per order entry on
		// this instance.
		BigDecimal srcBillBaseQtyTotal = this.mSrcBillBaseQtyMap.get(mftentryid);

		if (srcBillBaseQtyTotal == null) {
			Set<Long> orderentryidSet = new HashSet<>(1);
			orderentryidSet.add(mftentryid);

			// The current thread's map supplies unsaved source rows from the same transaction.
			// When that map is non-empty, the query also accepts status B bills and merges those
			// rows in.
			Map<Long, BigDecimal> srcBillBaseQtyTotalMap = getSrcBFBillBaseQty(orderentryidSet, reflectInfoMap,
					srcBillRowMap.get());
			srcBillBaseQtyTotal = srcBillBaseQtyTotalMap.get(mftentryid);
			this.mSrcBillBaseQtyMap.put(mftentryid, srcBillBaseQtyTotal);
		}

		if (srcBillBaseQtyTotal == null) {
			srcBillBaseQtyTotal = BigDecimal.ZERO;
		}

		// cansendqty is the quantity still unissued on the stock entry; it is the ceiling for the
		// backflush.
		BigDecimal unclaimedQty = mftstockEntryObj.getBigDecimal("cansendqty");
		BigDecimal productQty = (BigDecimal) judgeParam.get("baseQty");
		BigDecimal canbfqty = (BigDecimal) judgeResult.get("qualitydefault");
		BigDecimal nowbfqty = null;
		DynamicObject materialunitidObj = mftstockEntryObj.getDynamicObject("materialunitid");

		logger.info(String.format("canbfqty=%s;unclaimedQty=%s;srcBillBaseQtyTotal=%s;productQty=%s", canbfqty,
				unclaimedQty, srcBillBaseQtyTotal, productQty));

		// Overshoot case, for example canbfqty 12 with unclaimedQty 10 and a source total not
		// above productQty: the proposal is capped to 10.
		if (canbfqty.compareTo(unclaimedQty) > 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0
				&& srcBillBaseQtyTotal.compareTo(productQty) <= 0) {
			nowbfqty = unclaimedQty;
		} else if (canbfqty.compareTo(unclaimedQty) < 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0
				&& srcBillBaseQtyTotal.compareTo(productQty) >= 0) {
			// 最后一次反冲
			// 更新计算反冲数量：判断条件：是否调整反冲数量=true，剩余反冲数量*10^材料单位精度
			Integer precisInt = materialunitidObj.getInt("precision");
			// Shortfall case, for example unclaimedQty 10.005, canbfqty 10.003, precision 3 and
			// adjustbfcoe 2. The difference 0.002 times 1000 is 2, and 2 minus 2 is 0, so the
			// proposal is raised to 10.005. With adjustbfcoe 1 it would stay unchanged.
			BigDecimal difValX = unclaimedQty.subtract(canbfqty);
			BigDecimal res = difValX.multiply(BigDecimal.valueOf(Math.pow(10, precisInt))).subtract(
					new BigDecimal(adjustbfcoeInt));
			if (res.compareTo(BigDecimal.ZERO) <= 0) {
				nowbfqty = unclaimedQty;
			}
		}

		// When neither case applies, qualitydefault keeps its original value.
		if (nowbfqty != null) {
			judgeResult.put("qualitydefault", nowbfqty);
			logger.info(String.format("qualitydefault:%s", nowbfqty));
		}
		logger.info("caleAutoNowbfqtyTailDiff end");
	}

	/**
	 * 获取符合最后一次反冲订单分录ID
	 * 
	 * @param billEntryList
	 *            领料单分录
	 */
	private Set<Long> getOrderEntryIDTailDiffDF(List<DynamicObject> billEntryList) {

		// All entries' order entry IDs are collected. If even one entry's org enables isadjustbf,
		// every ID is kept, and the per-entry org check happens later in the caller.
		Set<Long> orderentryids = billEntryList.stream().map(p -> p.getDynamicObject("orderentryid").getLong("id"))
				.collect(Collectors.toSet());

		// 过滤满足“是否调整反冲数量”的订单分录
		List<Long> orgIdLst = billEntryList.stream().filter(p -> p.getDynamicObject("orgsc") != null)
				.map(p -> p.getDynamicObject("orgsc").getLong("id")).collect(Collectors.toList());

		int orgMeetCount = 0;
		for (Long orgId : orgIdLst) {
			Map<String, Object> appParams = getAppParameterByOrg(orgId, this.mStockName);
			Boolean isadjustbf = appParams.get("isadjustbf") == null ? false : (Boolean) appParams.get("isadjustbf");
			if (isadjustbf) {
				orgMeetCount++;
			}
		}
		// An empty result tells caleNowbfqtyTailDiff to stop before running any query.
		if (orgMeetCount <= 0) {
			orderentryids.clear();
		}

		return orderentryids;
	}

	/**
	 * 计算反写生产订单尾差数量最后一次反冲
	 * 
	 * @param billEntryList
	 *            领料单分录
	 */
	public void caleNowbfqtyTailDiff(List<DynamicObject> billEntryList) {

		// mftstockMap:<备料分录ID,领用数量>
		Map<Long, MftStockEntryBFModel> mftstockMap = new HashMap<>(16);
		Map<String, String> reflectInfoMap = this.mReflectInfoMap;

		logger.info("caleNowbfqtyTailDiff begin");

		// 第一步：获得生产订单分录ID
		Set<Long> orderentryids = getOrderEntryIDTailDiffDF(billEntryList);
		// No org in the list enables the adjustment, so no entry is changed.
		if (orderentryids.size() <= 0) {
			return;
		}

		// 第二步：计算源单据上的数量 key:订单分录ID value:源单据数量合计
		// 只处理已审核的源单据
		Map<Long, BigDecimal> srcBillBaseQtyMap = getSrcBFBillBaseQty(orderentryids, reflectInfoMap);

		// 第三步：获取订单备料分录 key:备料分录ID value:备料分录行
		Map<Long, List<DynamicObject>> mftStockMap = getMftstocks(this.mStockName, orderentryids);

		// 第四步：根据子层领料数量尚未领用数量，判断是否为最后一次反冲
		for (DynamicObject billEntry : billEntryList) {
			// Entries without an org, or whose org has isadjustbf off, are skipped. They do not
			// reduce the running unissued quantity.
			DynamicObject orgscObj = billEntry.getDynamicObject("orgsc");
			if (orgscObj == null) {
				continue;
			}
			Map<String, Object> appParams = getAppParameterByOrg((Long) orgscObj.getPkValue(), this.mStockName);
			Boolean isadjustbf = appParams.get("isadjustbf") == null ? false : (Boolean) appParams.get("isadjustbf");
			Integer adjustbfcoeInt = appParams.get("adjustbfcoe") == null ? 1 : (Integer) appParams.get("adjustbfcoe");
			if (!isadjustbf) {
				continue;
			}

			Long mftEntryID = billEntry.getLong("orderentryid.id");
			Long stockentryID = billEntry.getLong("stockentryid");
			BigDecimal nowbfqty = billEntry.getBigDecimal("nowbfqty");
			DynamicObject materialunitidObj = billEntry.getDynamicObject("materialunitid");
			// The models track the unissued quantity per stock entry across several bill entries
			// that share it. The quantity is seeded from the first entry's unissueqty, and each
			// processed entry subtracts its nowbfqty. For example, unissueqty 10 and a first
			// nowbfqty of 4 leave 6 for the next entry.
			MftStockEntryBFModel mftStockModel = mftstockMap.get(stockentryID);
			// The rows are grouped by stockentry.id, so this lookup uses the bill entry's
			// stockentryid. The first row's baseqty serves as the order quantity.
			List<DynamicObject> mftStockLst = mftStockMap.get(stockentryID);

			if (mftStockModel == null) {
				mftStockModel = new MftStockEntryBFModel();
				mftStockModel.setEntryId(stockentryID);
				// 尚未领用的数量=领料单上未出库数量-实发分录按单位反冲的数量
				BigDecimal unissueqty = billEntry.getBigDecimal("unissueqty");
				mftStockModel.setUnclaimedQty(unissueqty);
				mftstockMap.put(stockentryID, mftStockModel);
			}

			if (mftStockModel == null) {
				continue;
			}

			BigDecimal unclaimedQty = mftStockModel.getUnclaimedQty();
			BigDecimal canbfqty = billEntry.getBigDecimal("canbfqty");
			// These totals come only from bills in status C, because this overload passes an empty
			// map of unsaved rows.
			BigDecimal srcBillBaseQtyTotal = srcBillBaseQtyMap.get(mftEntryID);
			if (srcBillBaseQtyTotal == null) {
				srcBillBaseQtyTotal = BigDecimal.ZERO;
			}

			// 取订单上母件定额数量
			BigDecimal productQty = null;
			if (mftStockLst != null && mftStockLst.size() > 0) {
				productQty = mftStockLst.get(0).getBigDecimal("baseqty");
			}

			// 最后一次反冲
			if (canbfqty.compareTo(unclaimedQty) > 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0
					&& srcBillBaseQtyTotal.compareTo(productQty) <= 0) {
				// Overshoot case: the entry's nowbfqty is capped to the remaining unissued
				// quantity, as in the single-entry method.
				billEntry.set("nowbfqty", unclaimedQty);
				nowbfqty = unclaimedQty;
				logger.info(String.format("upper nowbfqty:%s", nowbfqty));
			} else if (canbfqty.compareTo(unclaimedQty) < 0 && unclaimedQty.compareTo(BigDecimal.ZERO) > 0
					&& srcBillBaseQtyTotal.compareTo(productQty) >= 0) {
				// 最后一次反冲
				// 更新计算反冲数量：判断条件：是否调整反冲数量=true，剩余反冲数量*10^材料单位精度
				Integer precisInt = materialunitidObj.getInt("precision");
				// Shortfall case: the gap is scaled by ten to the unit precision and reduced by
				// adjustbfcoe. A result of zero or less lifts nowbfqty to the full remainder.
				BigDecimal difValX = unclaimedQty.subtract(canbfqty);
				BigDecimal res = difValX.multiply(BigDecimal.valueOf(Math.pow(10, precisInt))).subtract(
						new BigDecimal(adjustbfcoeInt));
				if (res.compareTo(BigDecimal.ZERO) <= 0) {
					billEntry.set("nowbfqty", unclaimedQty);
					nowbfqty = unclaimedQty;
					logger.info(String.format("lower nowbfqty:%s", nowbfqty));
				}
			}

			// The quantity is deducted whether it was adjusted or not, so the next entry on the
			// same stock entry compares against what is left.
			unclaimedQty = unclaimedQty.subtract(nowbfqty);
			mftStockModel.setUnclaimedQty(unclaimedQty);
		}
		logger.info("caleNowbfqtyTailDiff end");
	}

	/**
	 * 获取订单备领/领料单（正单）
	 * 
	 * @param stockName
	 *            备领单标识like：om_mftstock 领料单like:om_componentlist
	 * @param orderentryids
	 *            领料明细上的订单分录ID
	 * 
	 * @return Map<明细ID,List<订单备领/领料分录行>>
	 */
	private Map<Long, List<DynamicObject>> getMftstocks(String stockName, Set<Long> orderentryids) {

		// Rows of the stock entity are fetched for the given order entries and grouped by stock
		// entry ID. Only the baseqty field is used downstream.
		QFilter qfilters = new QFilter("orderentryid.id", "in", orderentryids);

		DynamicObjectCollection curMftStockRows = QueryServiceHelper.query(stockName,
				"orderentryid,stockentry.id,baseqty", qfilters.toArray());

		Map<Long, List<DynamicObject>> curMftStockMap = curMftStockRows.stream()
				.collect(Collectors.groupingBy(p -> p.getLong("stockentry.id")));
		return curMftStockMap;
	}

	/**
	 * 计算源单据（生产订单/委外订单）数量
	 * 
	 * @param orderentryids
	 *            领料明细上的订单分录ID
	 * 
	 * @param reflectInfoMap
	 *            映射关系字段
	 */
	private Map<Long, BigDecimal> getSrcBFBillBaseQty(Set<Long> orderentryids, Map<String, String> reflectInfoMap) {
		// An empty map of unsaved rows means only status C source bills are counted.
		return getSrcBFBillBaseQty(orderentryids, reflectInfoMap, new HashMap<Long, List<Map<String, Object>>>(16));
	}

	/**
	 * 计算源单据（生产订单/委外订单）数量
	 * 
	 * @param orderentryids
	 *            领料明细上的订单分录ID
	 * @param reflectInfoMap
	 *            映射关系字段
	 * @param srcBillRowMap
	 *            同一事务中从源单获取尚未关闭的反冲数量
	 */
	private Map<Long, BigDecimal> getSrcBFBillBaseQty(Set<Long> orderentryids, Map<String, String> reflectInfoMap,
			Map<Long, List<Map<String, Object>>> srcBillRowMap) {
		logger.info("getSrcBFBillBaseQty begin");

		Map<Long, BigDecimal> srcMap = new HashMap<>(16);
		// An empty ID set returns an empty map without querying.
		if (orderentryids.size() <= 0) {
			return srcMap;
		}

		if (srcBillRowMap == null) {
			srcBillRowMap = new HashMap<>(16);
		}

		// 获取相关字段名信息
		String sourcebillNumber = reflectInfoMap.get("sourcebillNumber");
		// The entry fields are qualified with the entry name, so the query and the row reads use
		// the same full names.
		String mftentryidName = getEntryFieldFix("mftentryidName", reflectInfoMap);
		String entryIdName = getEntryFieldFix("entryIdName", reflectInfoMap);
		String baseqtyName = getEntryFieldFix("baseqtyName", reflectInfoMap);

		// 获取源单据
		QFilter qFilters = new QFilter(mftentryidName, "in", orderentryids);
		String mftentryidType = reflectInfoMap.get("mftentryidType");
		// When mftentryidType is "String", the IDs are matched as text against the source field.
		if (StringUtils.equalsIgnoreCase(mftentryidType, "String")) {
			Set<String> orderentryidStrs = orderentryids.stream().map(Object::toString).collect(Collectors.toSet());
			qFilters = new QFilter(mftentryidName, "in", orderentryidStrs);
		}

		// 处理相关状态
		QFilter qfStatus = new QFilter("billstatus", "=", "C");
		// Unsaved rows from the current transaction exist, so status B bills are counted alongside
		// status C.
		if (srcBillRowMap.size() > 0) {
			qfStatus = new QFilter("billstatus", "in", new String[] { "B", "C" });
		}
		qFilters.and(qfStatus);
		// 查询语句
		StringBuilder sbStr = new StringBuilder();
		sbStr.append(mftentryidName);
		sbStr.append(",");
		sbStr.append(entryIdName);
		sbStr.append(",");
		sbStr.append(baseqtyName);

		DynamicObjectCollection rows = QueryServiceHelper.query(sourcebillNumber, sbStr.toString(),
				new QFilter[] { qFilters });
		// The rows are grouped by the order entry ID read as a long, so the keys line up with the
		// Long IDs of the loop.
		Map<Long, List<DynamicObject>> mftRowsGrp = rows.stream()
				.collect(Collectors.groupingBy(p -> p.getLong(mftentryidName)));

		for (Long mftentryid : orderentryids) {
			List<DynamicObject> mftRows = mftRowsGrp.getOrDefault(mftentryid, Collections.emptyList());
			// 与srcBillRowMap进行重新求和
			List<Map<String, Object>> srcBillRows = srcBillRowMap.get(mftentryid);
			// An order entry is skipped only when it has neither saved rows nor unsaved rows.
			if (mftRows.isEmpty() && srcBillRows == null) {
				continue;
			}
			BigDecimal baseQtyTotoal = BigDecimal.ZERO;

			// 获取源单相关信息
			Set<Long> calmftIDs = new HashSet<>(16);
			// Each saved row's entry ID is recorded so that an unsaved copy of the same row is not
			// counted again.
			for (DynamicObject mftRow : mftRows) {
				Long entryId = mftRow.getLong(entryIdName);
				BigDecimal baseqty = mftRow.getBigDecimal(baseqtyName);
				baseQtyTotoal = baseQtyTotoal.add(baseqty);
				calmftIDs.add(entryId);
			}

			// For example, saved rows 1 (5) and 2 (3) plus unsaved rows 2 (3) and 3 (4) give 5 + 3
			// + 4 = 12, because row 2 is counted once.
			if (srcBillRows != null) {
				for (Map<String, Object> srcBillRow : srcBillRows) {
					Long entryId = (Long) srcBillRow.get("entryid");
					// 如果源单据已经保存，则本次未保存的去除，已保存的重新计算
					if (calmftIDs.contains(entryId)) {
						continue;
					}
					BigDecimal baseqty = (BigDecimal) srcBillRow.get("baseqty");
					baseQtyTotoal = baseQtyTotoal.add(baseqty);
				}
			}

			// Order entry IDs with no saved or unsaved source rows get no key, so callers receive
			// null for them.
			srcMap.put(mftentryid, baseQtyTotoal);
		}
		logger.info(String.format("getSrcBFBillBaseQty orderentryids=%s;srcMap=%s;srcBillRowMap=%s", orderentryids,
				srcMap, srcBillRowMap));
		logger.info("getSrcBFBillBaseQty begin");
		return srcMap;
	}

	/**
	 * 获取分录字段全名（分录标识.字段名）
	 * 
	 * @param fieldName
	 *            字段名关键字
	 * @param srcReflectInfoMap
	 *            映射关系
	 * 
	 * @return String 字段名
	 */
	private String getEntryFieldFix(String fieldName, Map<String, String> srcReflectInfoMap) {
		// For example, entryName "e" and a field value "q" give "e.q". A missing key shows up as
		// the text null in the name.
		String entryVal = srcReflectInfoMap.get("entryName");
		String fieldeVal = srcReflectInfoMap.get(fieldName);
		return entryVal + "." + fieldeVal;
	}

	/**
	 * 按照组织获取参数设置值
	 * 
	 * @param orgId
	 *            生产组织
	 * @param stockName
	 *            备领单标识like：om_mftstock
	 * 
	 * @return Map 参数项目值
	 */
	private Map<String, Object> getAppParameterByOrg(Long orgId, String stockName) {
		// The cache key is the organization ID alone. The first stock name used for an
		// organization therefore decides which application's parameters stay cached for it.
		Map<String, Object> curAppParam = this.mAppParam.get(orgId);
		String appId = "";
		// Names are matched case-insensitively. Any other name leaves appId at its initial value.
		if (StringUtils.equalsIgnoreCase(stockName, "om_mftstock")
				|| StringUtils.equalsIgnoreCase(stockName, "om_componentlist")) {
			appId = "1/OY+A2+47UY";
		} else if (StringUtils.equalsIgnoreCase(stockName, "pom_mftstock")) {
			appId = "064+TL0DU6T9";
		}

		if (curAppParam == null) {
			logger.info(String.format("stockName=%s;appId=%s;orgId=%s", stockName, appId, orgId));

			curAppParam = AppParameterUtils.getAppParameterMap(appId, orgId);
			// A null result is cached as an empty map. Every parameter then reads as its default,
			// and the lookup is not repeated for that organization.
			if (curAppParam == null) {
				curAppParam = new HashMap<>(16);
			}
			this.mAppParam.put(orgId, curAppParam);
		}
		logger.info("getAppParameterByOrg:" + mAppParam);
		return curAppParam;
	}
}
