/*
 * Groups bill entry maps by their order entry id into a per-thread cache, and adjusts back-flush
 * quantities through TailDiffBackFlush. setSrcBillAutoBFHolderData fills the cache and excuteAuto
 * hands that same ThreadLocal to the adjuster. clearSrcBillAutoBFHolderData drops the cache, so on
 * one thread the set call must come before excuteAuto and the clear call ends the run. excuteHand
 * uses no cache: it groups output rows by source-bill code and adjusts each group on its own.
 * getSrcReflectInfo maps a source bill entity name to the field names the adjuster reads, and
 * returns an empty map for any entity it does not support.
 */
package kd.scmc.im.business.mdc.backflush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TailDiffBackFlushHelper {

    /**
     * Per-thread map from order entry id to the entry maps collected for it. Each thread sees only
     * the map it set itself. The map stays until clearSrcBillAutoBFHolderData removes it or the
     * next set call replaces it.
     */
    private static ThreadLocal<Map<Long, List<Map<String, Object>>>> mSrcBillRowMapHolder =
            new ThreadLocal<Map<Long, List<Map<String, Object>>>>();

    private static final Log logger = LogFactory.getLog(TailDiffBackFlushHelper.class);

    /**
     * @param bfParam 生产领料单的所有分录信息
     */
    public static void setSrcBillAutoBFHolderData(List<Map<String, Object>> bfParam) {
        // 按订单分录id归集来源单分录信息并放入线程缓存
        logger.info("setSrcBillAutoBFHolderData begin");

        String entityName = "";

        Map<Long, List<Map<String, Object>>> srcBillRowMap = new HashMap<Long, List<Map<String, Object>>>(16);
        // Each element must carry a billentity name string and a billentry map that holds one
        // field map per entry.
        for (Map<String, Object> objInfo : bfParam) {
            entityName = (String) objInfo.get("billentity");
            Map<String, String> reflectInfoMap = TailDiffBackFlushHelper.getSrcReflectInfo(entityName);
            // Bills whose entity has no mapping get an empty map from getSrcReflectInfo and are
            // skipped, so their entries never reach the cache.
            if (reflectInfoMap.size() <= 0) {
                continue;
            }

            Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo.get("billentry");


            for (Entry<Object, Map<String, Object>> newEntry : objEntryInfo.entrySet()) {
                Map<String, Object> innerMap = newEntry.getValue();
                // A missing orderentryid gives a null key, which HashMap accepts, so all such
                // entries end up grouped together under null.
                Long orderentryid = (Long) innerMap.get("orderentryid");

                // Entries that share an order entry id go into one list, even when they come from
                // different bills. For example, two bills that each have an entry for id 100 give
                // one list of two maps. The put repeats for an existing list but only changes the
                // map when the list is new.
                List<Map<String, Object>> srcBillLst = srcBillRowMap.get(orderentryid);
                if (srcBillLst == null) {
                    srcBillLst = new ArrayList<Map<String, Object>>(16);
                }
                srcBillLst.add(innerMap);
                srcBillRowMap.put(orderentryid, srcBillLst);
            }
        }

        // Replaces, rather than merges with, any map this thread set earlier.
        mSrcBillRowMapHolder.set(srcBillRowMap);

        logger.info("setSrcBillAutoBFHolderData end");
    }

    /**
     * Removing the value keeps the cache from carrying over into later work on the same thread
     * when that thread is reused.
     */
    public static void clearSrcBillAutoBFHolderData() {
        mSrcBillRowMapHolder.remove();
    }

    /**
     * @param judgeResult     单个来源单分录中全部出库表体信息的聚合结果
     * @param judgeParam      单个来源单分录中的用于判定领料的参数
     * @param backFlushBillParam 待自动领料的生产入库单表体信息
     */
    public static void excuteAuto(Map<String, Object> judgeResult, HashMap<String, Object> judgeParam,
            Map<String, Object> backFlushBillParam) {

        logger.info("excuteAuto begin");

        // Both values are turned into strings. An absent key yields the text "null", which
        // getSrcReflectInfo maps to an empty reflect map.
        Object stockNameObj = String.valueOf(backFlushBillParam.get("stockname"));
        Object srcBillentityObj = String.valueOf(backFlushBillParam.get("billentity"));
        if (stockNameObj == null || srcBillentityObj == null) return;
        String srcBillentityStr = (String.valueOf(srcBillentityObj));

        String stockNameObjStr = String.valueOf(stockNameObj);

        // Looks up the field mapping for the inbound bill entity. An unsupported entity gives an
        // empty map, which is passed on unchanged.
        Map<String, String> reflectInfoMap = TailDiffBackFlushHelper.getSrcReflectInfo(srcBillentityStr);

        // 分摊微调
        new TailDiffBackFlush(stockNameObjStr, reflectInfoMap).caleAutoNowbfqtyTailDiff(mSrcBillRowMapHolder,
                judgeResult, judgeParam);
        logger.info("excuteAuto end");
    }

    /**
     * @param billEntryList 调用自动领料生成出库单后的出库明细
     * @param stockName     生产工单实体名
     */
    public static void excuteHand(List<DynamicObject> billEntryList, String stockName) {

        logger.info("excuteHand begin");
        // 按来源单据分录分组
        Map<String, List<DynamicObject>> srcBillRowsGrp = billEntryList.stream()
                .collect(Collectors.groupingBy(p -> p.getString("sourcebillentry")));

        // Rows were grouped by their sourcebillentry value, a source-bill code such as A or B.
        // groupingBy rejects a null key, so every row needs that value.
        for (Entry<String, List<DynamicObject>> srcBillRows : srcBillRowsGrp.entrySet()) {
            List<DynamicObject> srcBillRowLst = srcBillRows.getValue();
            String sourcebillVal = srcBillRows.getKey();

            // Turns the code into an entity name for this stock entity, then into a field mapping.
            // For example, code A with om_mftstock resolves to im_mdc_omcmplinbill.
            Map<String, String> reflectInfoMap = TailDiffBackFlushHelper.getSrcReflectInfoByVal(sourcebillVal, stockName);
            // Groups with an unknown code are left unadjusted, and so is every group when no stock
            // entity name is given.
            if (reflectInfoMap == null || reflectInfoMap.isEmpty() || stockName == null) {
                continue;
            }
            // Each source-bill group gets its own adjuster, so rows from different groups are
            // never combined.
            new TailDiffBackFlush(stockName, reflectInfoMap).caleNowbfqtyTailDiff(srcBillRowLst);
        }

        logger.info("excuteHand end");
    }

    /**
     * Maps each stored source-bill code to its entity name. Only code A depends on the stock
     * entity.
     */
    private static Map<String, String> getBillEntitys(String stockName) {
        Map<String, String> billentityMap = new HashMap<String, String>(16);
        // Null becomes empty text, which never matches below, so the default mapping is kept.
        if (stockName == null)
            stockName = "";

        // 出库分录中保存的单据类型
        billentityMap.put("A", "im_mdc_mftmanuinbill");
        billentityMap.put("B", "pom_mftorderreport");
        billentityMap.put("C", "sfc_processreportbill");
        billentityMap.put("G", "im_mdc_mftreturnbill");

        // Case is ignored, so OM_MFTSTOCK also switches A to im_mdc_omcmplinbill.
        if (StringUtils.equalsIgnoreCase(stockName, "om_mftstock")) {
            billentityMap.put("A", "im_mdc_omcmplinbill");
        }

        return billentityMap;
    }

    // 根据单据类型值取来源单映射信息
    private static Map<String, String> getSrcReflectInfoByVal(String entityVal, String stockName) {
        Map<String, String> reflectInfoMap = new HashMap<String, String>(16);
        Map<String, String> billEntityMap = getBillEntitys(stockName);

        // Codes other than A, B, C and G give null, and the empty map is returned.
        String entityName = billEntityMap.get(entityVal);
        if (entityName != null) {
            reflectInfoMap = getSrcReflectInfo(entityName);
        }

        return reflectInfoMap;
    }

    /**
     * Builds the field-name map for one source bill entity. A supported entity always gets
     * sourcebillNumber, baseqtyName, entryIdName, sourceBill, mftstockName, mftentryidName,
     * mftentryidType and entryName, and any value the case does not set keeps the default below.
     * For example, pom_mftorderreport gives sourceBill B, baseqtyName completbsqty, mftentryidName
     * mftentryid, entryName sumentry and mftentryidType String.
     */
    public static Map<String, String> getSrcReflectInfo(String entityName) {
        String sourcebill = "";
        String baseqtyName = "baseqty";
        String entryIdName = "id";
        String mftentryidName = "mftentryid";
        String mftentryidType = "";
        String mftstockName = "pom_mftstock";
        String entryName = "";

        Map<String, String> refMap = new HashMap<String, String>(16);
        refMap.put("sourcebillNumber", entityName);

        boolean existSrcReflect = Boolean.TRUE;
        // Switching on a null name throws NullPointerException, so the entity name must not be
        // null. im_mdc_ominbill sets no code, so its sourceBill stays empty.
        switch (entityName) {
            case "im_mdc_mftmanuinbill":
                sourcebill = "A";
                baseqtyName = "baseqty";
                mftentryidName = "manuentryid";
                entryName = "billentry";
                break;
            case "pom_mftorderreport":
                sourcebill = "B";
                baseqtyName = "completbsqty";
                entryName = "sumentry";
                mftentryidType = "String";
                break;
            case "sfc_processreportbill":
                sourcebill = "C";
                baseqtyName = "completbaseqty";
                mftentryidName = "manufactureentryid";
                entryName = "sumentry";
                break;
            case "im_mdc_mftreturnbill":
                sourcebill = "G";
                mftentryidName = "manuentryid";
                entryName = "billentry";
                break;
            case "im_mdc_omcmplinbill":
                sourcebill = "A";
                baseqtyName = "baseqty";
                mftentryidName = "manuentryid";
                entryName = "billentry";
                break;
            case "im_mdc_ominbill":
                baseqtyName = "baseqty";
                mftentryidName = "mainbillentryid";
                entryName = "billentry";
                break;
            default:
                existSrcReflect = Boolean.FALSE;

        }

        refMap.put("baseqtyName", baseqtyName);
        refMap.put("entryIdName", entryIdName);
        refMap.put("sourceBill", sourcebill);
        refMap.put("mftstockName", mftstockName);
        refMap.put("mftentryidName", mftentryidName);
        refMap.put("mftentryidType", mftentryidType);
        refMap.put("entryName", entryName);
        // An unsupported entity gets an empty map rather than the defaults, and callers detect
        // this with size or isEmpty.
        if (!existSrcReflect) {
            refMap = new HashMap<String, String>(16);
        }
        return refMap;
    }


}
