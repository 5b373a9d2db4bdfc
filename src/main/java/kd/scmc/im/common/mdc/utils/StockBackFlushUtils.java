/*
 * Turns source documents such as manufacturing inbound bills, order and process reports, transfers
 * and returns into pending rows matched to stock component entries, computes backflush quantities,
 * checks or reserves inventory for generated requisition bills, saves them and records one result
 * per backflush row. Most steps share three structures: a target-bill list that each check prunes
 * in place, a stockBFMap from stock entry id to backflush rows, and a res map from backflush row
 * to result text, where later writes overwrite earlier ones. Rows are keyed by the string
 * "code,sourceEntryId,stockEntryId", the one-letter code naming the source entity as getEntity
 * maps it.
 */
package kd.scmc.im.common.mdc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelper;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelperNew;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description 生产倒冲工具类
 */
public class StockBackFlushUtils {
    /**
     * Every member used from outside is static, so the class is never instantiated.
     */
    private StockBackFlushUtils() {
    }

    private final static Log logger = LogFactory.getLog(StockBackFlushUtils.class);

    /**
     * 功能描述: 设置单据操作选项

     */
    public static OperateOption getOperateOption() {
        // A fresh option is built on each call, so callers such as dealInvRealbalance can add
        // their own variables without touching another caller's option. Warnings, interactive
        // prompts, validation and workflow are all switched off so batch operations run without
        // user input.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    /**
     * Each input string must hold at least three comma-separated parts, a code then two numeric
     * ids; fewer parts throws ArrayIndexOutOfBoundsException and a non-numeric id throws
     * NumberFormatException. The result is keyed by the exact input strings, each seeded with [0,
     * false], so a key with no matching issue rows still reports a zero quantity. fillInfo then
     * replaces the seed for keys that do have rows.
     */
    public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
        // Sized for the input count, since every input key gets one entry before any query runs.
        Map<String, List<Object>> res = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        String entityName = "im_mdc_mftproorder";
        for (int i = 0; i < unExistEntryIds.size(); i++) {
            String unExistEntryId = unExistEntryIds.get(i);
            String[] split = unExistEntryId.split(",");
            // The source entry id and the stock entry id are collected into two separate sets that
            // feed the query filter below.
            sourceBillEntryidSet.add(Long.parseLong(split[1]));
            stockEntryIdSet.add(Long.parseLong(split[2]));
            List<Object> info = new ArrayList<>(2);
            info.add(BigDecimal.ZERO);
            // The second slot is the close flag; it starts false and fillInfo also writes false.
            info.add(false);
            res.put(unExistEntryId, info);
            // The entity is chosen once for the whole batch: if any key starts with G, every key
            // is looked up in the return order entity rather than the issue order entity.
            if (StringUtils.equals("G", split[0])) {
                entityName = "im_mdc_mftreturnorder";
            }
        }
        // Source ids and stock ids are matched as two independent IN lists, so a returned row may
        // pair a source id from one key with a stock id from another; fillInfo keys each row by
        // its own pair, which can add keys to the result that were not in the input.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
        filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
        // Only rows whose ischargeoff and ischargeoffed flags are both false are summed.
        filter.and(new QFilter("ischargeoff", "=", false));
        filter.and(new QFilter("ischargeoffed", "=", false));
        // The selected srcbillentity is turned back into a one-letter code in fillInfo, so it must
        // stay in this field list.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
                "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty", new QFilter[]{filter});
        fillInfo(bills, res);
        return res;
    }

    /**
     * Converts each queried row back to a "code,sourceEntryId,stockEntryId" key, groups the
     * absolute remaining return base quantities by key, sums each group and writes [sum, false]
     * into res, replacing any seed for that key. For example two rows for key A,10,20 with
     * quantities -3 and 2 give |-3| + |2| = 5.
     */
    private static void fillInfo(DynamicObjectCollection bills, Map<String, List<Object>> res) {
        Map<String, List<BigDecimal>> qtyRes = new HashMap<>();
        for (DynamicObject bill : bills) {
            // Starts at A so a source entity that matches none of the names below is counted under
            // code A.
            String sourcebillentry = "A";
            // The name-to-letter mapping is the reverse of getEntity; codes D and F also appear
            // here, although updateBFStatus has no branch for them.
            if ("im_mdc_mftmanuinbill".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "A";
            } else if ("pom_mftorderreport".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "B";
            } else if ("sfc_processreportbill".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "C";
            } else if ("sfc_protransferbill".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "D";
            } else if ("sfc_manftech".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "F";
            } else if ("im_mdc_mftreturnbill".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "G";
            } else if ("prop_mftorderreport".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "H";
            } else if ("prop_processreportbill".equals(bill.getString("billentry.srcbillentity"))) {
                sourcebillentry = "I";
            }
            String sourcebillentryid = bill.getString("billentry.srcbillentryid");
            String stockentryid = bill.getString("billentry.mainbillentryid");
            // The absolute value is taken so return rows, which may carry negative quantities, add
            // to the total instead of cancelling it.
            BigDecimal baseqty = bill.getBigDecimal("billentry.remainreturnbaseqty").abs();
            // Built in the same order and with the same separator as the keys passed to
            // getUnExistBFInfo, so the put below overwrites the matching seed.
            String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
            List<BigDecimal> info;
            // The first row for a key creates its list; later rows append to the same list.
            if (qtyRes.get(idStr) == null) {
                info = new ArrayList<>();
            } else {
                info = qtyRes.get(idStr);
            }
            info.add(baseqty);
            qtyRes.put(idStr, info);
        }
        // A second pass is needed because a key's rows may be spread across the query result.
        for (Map.Entry<String, List<BigDecimal>> result : qtyRes.entrySet()) {
            String key = result.getKey();
            List<BigDecimal> value = result.getValue();
            BigDecimal qty = BigDecimal.ZERO;
            for (int i = 0; i < value.size(); i++) {
                qty = qty.add(value.get(i));
            }
            List<Object> info = new ArrayList<>(2);
            // The close flag written here is always false; updateStockBFInfo sets the close state
            // separately from its own argument.
            Object bfclose = false;
            info.add(qty);
            info.add(bfclose);
            res.put(key, info);
        }
    }

    /**
     * Returns true when any element of split parses to the given index; each element must be an
     * integer string or parseInt throws, and an empty array returns false. For example index 2
     * with {"0","2"} returns true.
     */
    public static boolean getSelectEntry(int index, String[] split) {
        for (int i = 0; i < split.length; i++) {
            if (Integer.parseInt(split[i]) == index) {
                return true;
            }
        }
        return false;
    }


    /**
     * @param: res 倒冲成功、失败信息
     * @param: string  backflush:倒冲  unbackflush:反倒冲
     * @param: backFlushLog 倒冲日志信息
     * @Description: 更新来源单据倒冲状态并记录倒冲日志分录
     */
    public static String delResLog(Map<DynamicObject, String> res, String string, DynamicObject backFlushLog) {
        // Source bill statuses are updated before any log entry is built. Each res entry then
        // appends one row to the log object's billentry collection in memory; the log is not saved
        // here. The log must already carry a primary key, because its string form is returned.
        long start = System.currentTimeMillis();
        updateBFStatus(res);
        logger.info("生产倒冲平台更新倒冲状态结束，耗时：" + (System.currentTimeMillis() - start));
        // Filled with each row's composite key by setLogBillEntry.
        List<String> unExistEntryIds = new ArrayList<>();
        for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
            setLogBillEntry(result, backFlushLog, unExistEntryIds, string);
        }
        return backFlushLog.getPkValue().toString();
    }

    /**
     * Groups the res keys by their sourcebillentry code and collects the parsed source entry ids,
     * then makes one status update call per source entity that has ids. The status is updated for
     * every row in res, whether its result text reports success or failure.
     */
    private static void updateBFStatus(Map<DynamicObject, String> res) {
        List<Object> entryIdList_a = new ArrayList<>(10);//生产入库单分录ID列表
        List<Object> entryIdList_b = new ArrayList<>(10);//生产订单汇报分录ID列表
        List<Object> entryIdList_c = new ArrayList<>(10);//工序汇报单分录ID列表
        List<Object> entryIdList_g = new ArrayList<>(10);//生产退料单分录ID列表
        List<Object> entryIdList_h = new ArrayList<>(10);//生产订单汇报
        List<Object> entryIdList_i = new ArrayList<>(10);//工序汇报

        // NumberUtils.toLong returns 0 for a null or non-numeric id, so such a row contributes id
        // 0 rather than throwing.
        for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
            DynamicObject key = result.getKey();
            final String sourcebillentry = key.getString("sourcebillentry");
            final String sourcebillentryid = key.getString("sourcebillentryid");
            // Codes D and F have no list here, so rows from transfer or technology sources do not
            // reach a status update.
            if ("A".equals(sourcebillentry)) {
                entryIdList_a.add(NumberUtils.toLong(sourcebillentryid));
            } else if ("B".equals(sourcebillentry)) {
                entryIdList_b.add(NumberUtils.toLong(sourcebillentryid));
            } else if ("C".equals(sourcebillentry)) {
                entryIdList_c.add(NumberUtils.toLong(sourcebillentryid));
            } else if ("G".equals(sourcebillentry)) {
                entryIdList_g.add(NumberUtils.toLong(sourcebillentryid));
            } else if ("H".equals(sourcebillentry)) {
                entryIdList_h.add(NumberUtils.toLong(sourcebillentryid));
            } else if ("I".equals(sourcebillentry)) {
                entryIdList_i.add(NumberUtils.toLong(sourcebillentryid));
            }
        }

        // Empty lists are skipped so no update call is made without ids.
        if (!entryIdList_a.isEmpty()) {
            AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_a, "im_mdc_mftmanuinbill");
        }
        if (!entryIdList_b.isEmpty()) {
            AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_b, "pom_mftorderreport");
        }
        if (!entryIdList_c.isEmpty()) {
            AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_c, "sfc_processreportbill");
        }
        if (!entryIdList_g.isEmpty()) {
            AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_g, "im_mdc_mftreturnbill");
        }
        if (!entryIdList_h.isEmpty()) {
            AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_h, "prop_mftorderreport");
        }
        if (!entryIdList_i.isEmpty()) {
            AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList_i, "prop_processreportbill");
        }
    }

    /**
     * @param: unExistEntryIds 不存在倒冲编码
     * @param: bfclose 是否关闭
     * @Description: 更新生产倒冲平台单据倒冲进度
     */
    public static Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
        // Computes the issued quantity per key through getUnExistBFInfo, then loads the backflush
        // stock records matching the keys and writes that quantity and the close flag onto them
        // before saving. bfclose A sets the flag true, B sets it false and any other value leaves
        // it as stored. The per-key quantity map is returned so callers can use the same totals.
        Map<String, List<Object>> unExistRes = getUnExistBFInfo(unExistEntryIds);
        Set<String> sourceBillEntrySet = new HashSet<>(16);
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        // Parsing happens a second time because getUnExistBFInfo keeps its own sets private; each
        // key needs three comma-separated parts here as well.
        for (int i = 0; i < unExistEntryIds.size(); i++) {
            String[] split = unExistEntryIds.get(i).split(",");
            sourceBillEntrySet.add(split[0]);
            sourceBillEntryidSet.add(Long.parseLong(split[1]));
            stockEntryIdSet.add(Long.parseLong(split[2]));
        }
        // As in getUnExistBFInfo, the three IN lists are independent, so a loaded record only
        // needs each of its three values to appear in some key.
        QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
        filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
        filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_backflushstock", "sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose", new QFilter[]{filter});
        for (DynamicObject bill : bills) {
            String sourcebillentry = bill.getString("sourcebillentry");
            String sourcebillentryid = bill.getString("sourcebillentryid");
            String stockentryid = bill.getString("stockentryid");
            // Rebuilt in the same code,source,stock order as the input keys so it can be looked up
            // in the quantity map.
            String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
            // A record whose triple is not among the map keys keeps its stored actissuebfqty; only
            // its close flag can change.
            List<Object> list = unExistRes.get(idStr);
            if (list != null) {
                // The first slot of the list is the summed quantity written by fillInfo, or zero
                // when no issue rows matched.
                bill.set("actissuebfqty", list.get(0));
            }
            if ("A".equals(bfclose)) {
                bill.set("bfclose", true);
            } else if ("B".equals(bfclose)) {
                bill.set("bfclose", false);
            }
        }
        // Every loaded record is saved, including ones whose values did not change.
        SaveServiceHelper.update(bills);
        return unExistRes;
    }

    /*
     * @Description 批量倒冲关闭
     * @param info
     * @param bill
     * @param entityName
     * @return void
     */
    public static void batchBackFlushClose(Map<Object, Object> info, String bill, String entityName) {
        // info maps a source entry id (key) to a production order entry id (value). Every stock
        // entry of the stock document found for each order entry becomes a key
        // "bill,sourceEntryId,stockEntryPk", and all those keys are then closed together. Order
        // entries with no stock document are skipped.
        List<String> existEntryIds = new ArrayList<>(8);
        // The set removes duplicate order entry ids, so one load covers source entries that share
        // an order.
        Set<Object> orderEntryId = Sets.newHashSetWithExpectedSize(info.size());
        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            orderEntryId.add(entry.getValue());
        }
        Map<Object, DynamicObject> stocks = getStockDym(orderEntryId, entityName);
        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            // getStockDym keys its map by the order entry primary key, so the value from info must
            // be of the same type for this lookup to hit.
            DynamicObject stockDym = stocks.get(entry.getValue());
            if (stockDym != null) {
                DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
                for (int j = 0; j < stockEntry.size(); j++) {
                    // bill is used as the code part of the key, so it must be one of the
                    // one-letter source codes for getUnExistBFInfo to read it.
                    existEntryIds.add(bill + "," + entry.getKey() + "," + stockEntry.get(j).getPkValue().toString());
                }
            }
        }
        // "A" sets bfclose on every matched record.
        updateStockBFInfo(existEntryIds, "A");
    }

    /**
     * @param: result key:目标单据 value: 信息
     * @param: backFlushLog
     * @param: unExistEntryIds 不存在倒冲编码
     * @param: string  backflush:倒冲  unbackflush:反倒冲
     * @Description: 设置生产倒冲日志分录
     */
    private static void setLogBillEntry(Map.Entry<DynamicObject, String> result, DynamicObject backFlushLog, List<String> unExistEntryIds, String string) {
        // Turns one res entry into a log row. For unbackflush, success gives status C and anything
        // else D. For backflush, success gives A, E gives E and any other value gives B. An empty
        // result text becomes the manual-termination text, success becomes a blank resource string
        // and E becomes the partial-backflush text; other texts are logged as they are. An
        // operation string other than these two leaves bfstatus at its initial value and the text
        // unchanged.
        DynamicObject key = result.getKey();
        String value = result.getValue();
        String bfstatus = "success";

        if ("unbackflush".equals(string)) {
            if ("success".equals(value)) {
                bfstatus = "C";
            } else {
                bfstatus = "D";
            }
            if ("success".equals(value)) {
                value = ResManager.loadKDString(" ", "StockBackFlushUtils_1", "scmc-mm-mdc", new Object[0]);
            }
        } else if ("backflush".equals(string)) {
            if ("success".equals(value)) {
                bfstatus = "A";
            } else {
                bfstatus = "B";
            }
            // Checked after the success/failure choice, so E overrides the B status it would
            // otherwise get.
            if ("E".equals(value)) {
                bfstatus = "E";
            }
            if ("".equals(value)) {
                value = ResManager.loadKDString("手工终止任务。", "StockBackFlushUtils_0", "scmc-mm-mdc", new Object[0]);
            } else if ("success".equals(value)) {
                value = ResManager.loadKDString(" ", "StockBackFlushUtils_1", "scmc-mm-mdc", new Object[0]);
            } else if ("E".equals(value)) {
                value = ResManager.loadKDString("库存不足，部分倒冲。", "StockBackFlushUtils_2", "scmc-mm-mdc", new Object[0]);
            }
        }

        final String sourcebillentry = key.getString("sourcebillentry");
        final String sourcebillentryid = key.getString("sourcebillentryid");
        final String stockentryid = key.getString("stockentryid");
        // Records the row's composite key for the caller in the same format used by
        // getUnExistBFInfo.
        unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);
        DynamicObjectCollection billEntrys = backFlushLog.getDynamicObjectCollection("billentry");
        // A new entry object of the log's entry type is created for each result rather than
        // reused, so each result adds exactly one log row.
        DynamicObject billEntry = ORM.create().newDynamicObject("im_mdc_backflushlog.billentry");
        billEntry.set("bfstatus", bfstatus);
        billEntry.set("sourcebillentry", key.get("sourcebillentry"));
        billEntry.set("sourcebillno", key.get("sourcebillno"));
        billEntry.set("billseq", key.get("billseq"));
        billEntry.set("biztime", key.get("biztime"));
        billEntry.set("materialid", key.get("materialid"));
        billEntry.set("productid", key.get("productid"));
        billEntry.set("materielmasterid", key.get("materielmasterid"));
        // Texts over 1000 characters keep only their first 990 characters plus "...", so the
        // stored text is 993 characters long; the full text goes to the log first. substring
        // cannot fail here because the length is known to exceed 990.
        if (value.length() > 1000) {
            logger.info("倒冲信息超长记录：" + value);
            billEntry.set("bfres", value.substring(0, 990) +  "...");
        } else {
            billEntry.set("bfres", value);
        }
        billEntry.set("sourcebillentryid", key.get("sourcebillentryid"));
        billEntry.set("stockid", key.get("stockid"));
        billEntry.set("sourcebillid", key.get("sourcebillid"));
        billEntry.set("stockentryid", key.get("stockentryid"));
        billEntrys.add(billEntry);
    }

    /**
     * Reads real-time balance rows for the collected material, warehouse, location and
     * organisation ids and returns base quantities keyed by "material,warehouse,location,org".
     */
    public Map<String, BigDecimal> getWareHouseQty() {
        Set<String> wareHouseMater = new HashSet<>();//物料，仓库，库位，组织
        Set<Long> materialSet = new HashSet<>();
        Set<Long> warehouseSet = new HashSet<>();
        Set<Long> locationSet = new HashSet<>();
        Set<Long> orgSet = new HashSet<>();
        for (String wareHouse : wareHouseMater) {
            String[] split = wareHouse.split(",");
            // Only strings with exactly four comma-separated parts contribute ids; others are
            // skipped without error.
            if (split.length==4){
                materialSet.add(Long.parseLong(split[0]));
                warehouseSet.add(Long.parseLong(split[1]));
                locationSet.add(Long.parseLong(split[2]));
                orgSet.add(Long.parseLong(split[3]));
            }
        }
        QFilter filter = new QFilter("material", "in", materialSet);
        filter.and(new QFilter("warehouse", "in", warehouseSet));
        filter.and(new QFilter("location", "in", locationSet));
        filter.and(new QFilter("org", "in", orgSet));
        DynamicObjectCollection bills = QueryServiceHelper.query("im_inv_realbalance",
                "org,material,warehouse,location,baseqty", new QFilter[]{filter});
        Map<String, BigDecimal> wareHouseMap = Maps.newHashMapWithExpectedSize(bills.size());
        for (DynamicObject bill : bills) {
            // Each row overwrites any earlier value under the same key rather than adding to it,
            // so duplicate balance rows for one combination keep only the last quantity.
            wareHouseMap.put(bill.getString("material") + "," + bill.getString("warehouse") + "," + bill.getString("location") + "," + bill.getString("org"), bill.getBigDecimal("baseqty"));
        }
        return wareHouseMap;
    }

    /**
     * Loads the stock documents for the given order entry ids, limited to documents with a stock
     * entry whose isbackflush is B or C, and maps each document by its order entry primary key.
     * Documents with no order entry are dropped, and if two documents share an order entry the
     * later one in the array replaces the earlier.
     */
    public static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryId, String stockEntityName) {
        long start = System.currentTimeMillis();
        logger.info("getStockDym---stockEntityName---" + stockEntityName);
        // getStockSelects must list every field that callers read from these documents, since they
        // are loaded with that field list.
        DynamicObject[] stockArray = BusinessDataServiceHelper.load(stockEntityName, getStockSelects(), new QFilter[]{new QFilter("orderentryid", "in", orderEntryId), new QFilter("stockentry.isbackflush", "in", new String[]{"B", "C"})});
        logger.info("生产倒冲平台load组件清单，耗时：" + (System.currentTimeMillis() - start));

        // Sized by the load result, which is the most entries the map can hold.
        Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
        for (int i = 0; i < stockArray.length; i++) {
            DynamicObject orderEntry = stockArray[i].getDynamicObject("orderentryid");
            if (orderEntry != null) {
                stockMap.put(orderEntry.getPkValue(), stockArray[i]);
            }
        }
        return stockMap;
    }

    /**
     * 功能描述: 获取生产订单数据
     */
    public static Map<Object, DynamicObject> getMftOrderDym(List<QFilter> mOrderQf) {
        // Loads production orders with the caller's filters and keys each by the primary key of
        // the object read at treeentryentity.seq; each loaded order must yield a non-null object
        // there, otherwise getPkValue throws.
        DynamicObject[] stockArray = BusinessDataServiceHelper.
                load("pom_mftorder", getMftOrderSelects(), mOrderQf.toArray(new QFilter[mOrderQf.size()]));
        Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
        for (int i = 0; i < stockArray.length; i++) {
            stockMap.put(stockArray[i].getDynamicObject("treeentryentity.seq").getPkValue(), stockArray[i]);
        }
        return stockMap;
    }

    /**
     * @Description: 生产倒冲平台查询字段
     */
    public static String getStockSelects() {
        // getBFBillInfo, getStockDymFilterRes, getFilterRes, sfcFilter and getCanBFQty read fields
        // from documents loaded with this list, including transactiontypeid.returnbackflush,
        // orderentryid.bizstatus, stockentry.beginworkbf, stockentry.qtytype and
        // stockentry.materialunitid, so a field removed here must also stop being read there.
        return "orderno,baseunitid,mftdeptorgid,orderentryid,orderentryid.bizstatus,baseqty,transactiontypeid,transactiontypeid.returnbackflush,productid,productmasterid,"

                //分录生产倒冲平台单据
                + "stockentry,stockentry.backflushtime,stockentry.isbackflush,stockentry.issuemode,stockentry.materialid,stockentry.materialunitid,"
                + "stockentry.supplyorgid,stockentry.warehouseid,stockentry.demandqty,stockentry.qtytype,stockentry.supplymode,"

                //倒冲参数信息
                + "stockentry.supplierid,stockentry.location,stockentry.childauxpropertyid,stockentry.unissueqty,stockentry.cansendqty,"

                //物料id
                + "stockentry.materielmasterid,stockentry.actissueqty,stockentry.entryconfiguredcode,stockentry.processseq,stockentry.oprno,"

                //执行前倒冲，添加项目
                + "stockentry.beginworkbf,bdproject," + "stockentry.batchno,org";
    }

    private static String getMftOrderSelects() {
        // treeentryentity.seq is included because getMftOrderDym uses it to key the result.
        return "billno,id,org,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material"
                + ",treeentryentity.unit,treeentryentity.producedept,treeentryentity.qty,"
                + "treeentryentity.baseunit,treeentryentity.baseqty";
    }

    /*
     * @Description 匹配规则出库逻辑
     * @param targetBillObjs
     * @param pagecachebfinvqty 是否计算即时库存
     * @return java.lang.String
     */
    public static String handleMatchingRule(List<DynamicObject> targetBillObjs,
                                            String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        // Merges all target bills into one clone for the rule-based path, or processes them one by
        // one in the legacy path. targetBillObjs must not be empty, because its first bill
        // supplies the entity type and the clone. Bills that fail matching are removed from the
        // list, and per-row failures are written to res through setErr. The return value is the
        // helper's message on the rule path, the failure text when res is null in the legacy path,
        // and otherwise an empty string.
        List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
        // All bills are assumed to share the first bill's entity type; its name selects the
        // matching-rule configuration and its route key selects the sequence database.
        IDataEntityType type = targetBillObjs.get(0).getDataEntityType();
        String billname = targetBillObjs.get(0).getDataEntityType().getName();
        Map<Object, DynamicObject> cfgs = MatchingRuleOutHandler.getInvQueryCfgs(billname, "billentry", "matchingruleout");

        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        // Primary keys must be assigned before the loop below, which casts bill and entry primary
        // keys to Long to build entryAndPkidMap.
        seqReader.autoSetPrimaryKey(targetBillObjs, type);
        // No-update fields are set on the original bills before cloning, so the merged clone
        // carries them too.
        setNoUpdateFileds(targetBillObjs);
        DynamicObject materialReqOutBill = targetBillObjs.get(0);
        CloneUtils cloneUtils = new CloneUtils(false, false);

        //将所有单据分录合并到首张单据的副本中
        DynamicObject dynamicObjectNew = (DynamicObject) cloneUtils.clone(materialReqOutBill);
        DynamicObjectCollection tbillEntrys2 = (DynamicObjectCollection) dynamicObjectNew.get("billentry");
        // entryAndPkidMap and tarDyMap let the rule helper map each entry of the merged clone back
        // to its own bill.
        Map<Long, Long> entryAndPkidMap = new HashMap<>(targetBillObjs.size());//分录ID和单据ID关系
        Map<Long, DynamicObject> tarDyMap = new HashMap<>(targetBillObjs.size()); //主单ID和目标单据关系
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            Long pkid = (Long) targetBillObj.getPkValue();
            tarDyMap.put(pkid, targetBillObj);
            DynamicObjectCollection tbillEntry = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject row : tbillEntry) {
                Long rowid = (Long) row.getPkValue();
                entryAndPkidMap.put(rowid, pkid);
            }
            if (j > 0) {
                tbillEntrys2.addAll(tbillEntry);
            }
        }
        // A non-empty rule configuration selects the new merged path; otherwise each bill goes
        // through the legacy helper separately.
        if (cfgs != null && !cfgs.isEmpty()) {
            logger.info("倒冲：新匹配规则出库逻辑");
            String invAccQueryForMatchingRuleNew = InvMatchingRuleOutHelperNew.invAccQueryForMatchingRuleNew(dynamicObjectNew,
                    pagecachebfinvqty, stockBFMap, res, entryAndPkidMap, tarDyMap);
            // The list is rebuilt from tarDyMap values, so it holds whatever bills the helper left
            // in that map, in HashMap order rather than the original order.
            targetBillObjs.clear();
            for (Map.Entry<Long, DynamicObject> tMap : tarDyMap.entrySet()) {
                targetBillObjs.add(tMap.getValue());
            }
            return invAccQueryForMatchingRuleNew;
        } else {
            logger.info("倒冲：旧匹配规则出库逻辑，先不处理。");
            for (int j = 0; j < targetBillObjs.size(); j++) {
                DynamicObject targetBillObj = targetBillObjs.get(j);
                // Bills without an organisation are neither matched nor marked failed, so they
                // stay in the list unchanged.
                DynamicObject org = targetBillObj.getDynamicObject("org");
                if (org != null) {
                    DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
                    Map<String, Object> matchingRule = InvMatchingRuleOutHelper.invAccQueryForMatchingRule(tbillEntrys, org.getPkValue(), pagecachebfinvqty, stockBFMap, res);
                    // The helper's result must contain a non-null success entry, since it is
                    // unboxed to boolean.
                    if ((boolean) matchingRule.get("success")) {
                        DynamicObjectCollection entry = (DynamicObjectCollection) (matchingRule.get("result"));
                        if (entry != null && entry.size() > 0) {
                            // On success the bill's entries are replaced by the matched rows,
                            // which can differ in number from the originals.
                            targetBillObj.set("billentry", entry);
                        } else {
                            //所有行未匹配到库存
                            failed.add(targetBillObj);
                        }
                    } else {
                        //匹配规则出库失败
                        failed.add(targetBillObj);
                        String mes = String.format(ResManager.loadKDString("匹配规则出库失败：%s", "StockBackFlushUtils_3", "scmc-mm-mdc",
                                new Object[0]), matchingRule.get("message").toString());
                        // With no res map the first failing bill ends the method and its message
                        // is returned; bills already marked failed are not removed in that case.
                        if (res == null) {
                            return mes;
                        }
                        for (DynamicObject entry : tbillEntrys) {
                            setErr(entry, res, stockBFMap, mes);
                        }
                    }
                }
            }
            // Failed bills are removed only after all bills are processed, so removal does not
            // disturb the loop.
            targetBillObjs.removeAll(failed);
        }
        return "";
    }

    /*
     * @Description 调用新接口获取不更新字段
     * @param targetBillObjs
     * @return void
     */
    private static void setNoUpdateFileds(List<DynamicObject> targetBillObjs) {
        // Collects the material ids of every entry across all bills, asks the remote
        // no-update-field service once, and writes the returned text into each entry's
        // noupdateinvfields. The form id sent is that of the last bill processed, so all bills are
        // treated as one entity type; an empty list sends the default name and an empty set.
        String formId = "im_mdc_mftproorder";
        HashSet<Object> materialIdSet = new HashSet<>(16);
        for (DynamicObject targetBillObj : targetBillObjs) {
            formId = targetBillObj.getDataEntityType().getName();
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject tbillEntry : tbillEntrys) {
                DynamicObject material = tbillEntry.getDynamicObject("material");
                if (material != null) {
                    // A set keeps each material once even when several entries share it.
                    materialIdSet.add(material.getPkValue());
                }
            }

        }
        logger.info("----------NoUpdateFieldsAnalysisHelper,materialIdSet:" + materialIdSet);
        Map<Object, String> noUpdateFiledsMap = (Map<Object, String>) DispatchServiceHelper.
                invokeBizService("bd", "sbd", "NoUpdateInvService", "getNoUpdateFields", new Object[]{formId, "billentry", materialIdSet});
        logger.info("---------------NoUpdateFieldsAnalysisHelper,noUpdateFiledsMap:" + noUpdateFiledsMap);

        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject tbillEntry : tbillEntrys) {
                DynamicObject material = tbillEntry.getDynamicObject("material");
                if (material != null) {
                    // Materials absent from the returned map leave the entry's noupdateinvfields
                    // as null.
                    String value = noUpdateFiledsMap.get(material.getPkValue());
                    tbillEntry.set("noupdateinvfields", value);
                }
            }
        }
    }

    /*
     * @Description 按分录记录对应倒冲数据的错误信息
     * @param entry
     * @param res
     * @param stockBFMap
     * @param string
     * @return void
     */
    public static void setErr(DynamicObject entry, Map<DynamicObject, String> res, Map<Object, List<DynamicObject>> stockBFMap, String string) {
        // Finds the backflush rows for the entry's stock entry id and stores the message for each
        // one whose sourcebillentryid equals the entry's srcbillentryid. stockBFMap must hold a
        // list for that stock entry id, and the two ids must be of the same type for equals to
        // match. Because res.put replaces earlier values, a later call for the same row overwrites
        // a previous message or status.
        Object stockEntryId = entry.get("mainbillentryid");
        Object srcEntryId = entry.get("srcbillentryid");
        List<DynamicObject> list = stockBFMap.get(stockEntryId);
        for (DynamicObject stockBFDym : list) {
            if (stockBFDym.get("sourcebillentryid").equals(srcEntryId)) {
                res.put(stockBFDym, string);
            }
        }
    }

    /**
     * @param: targetBillObjs 目标单据
     * @param: pagecachebfinvqty 是否计算即时库存
     * @Description: 即时库存校验限制
     */
    public static void handleInvQty(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
                                    Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        // Only runs when pagecachebfinvqty is the string "true". Each bill with an organisation
        // has each entry checked for required fields; entries that pass are queried and may be cut
        // down to the available quantity by setInvQty. An entry that fails the required-field
        // check adds nothing to the alert, so it does not fail the bill by itself. Any alert text
        // fails the whole bill, writes that text to all its entries and removes the bill from the
        // list.
        if ("true".equals(pagecachebfinvqty)) {
            List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
            for (DynamicObject targetBillObj : targetBillObjs) {
                StringBuilder alertMsg = new StringBuilder();
                DynamicObject org = targetBillObj.getDynamicObject("org");
                // Bills without an organisation skip the check and stay in the list.
                if (org == null) {
                    continue;
                }
                DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
                for (int i = 0; i < billEntry.size(); i++) {
                    DynamicObject entry = billEntry.get(i);
                    String confirmMsg = invQtyValidateAlertMsg(entry);
                    if (confirmMsg.isEmpty()) {
                        Map<String, Object> params = getInvQtyParams(entry, org);
                        // i + 1 is passed so the message shows a one-based row number.
                        alertMsg.append(setInvQty(params, entry, i + 1, stockBFMap, res));
                    }
                }
                if (!"".equals(alertMsg.toString())) {
                    failed.add(targetBillObj);//即时库存校验不通过单据
                    //组装失败日志
                    for (DynamicObject entry : billEntry) {
                        // Replaces the trailing separator with a full stop. The builder is changed
                        // on each pass, so later passes swap the full stop for another full stop
                        // and every entry gets the same text. This also overwrites any E status
                        // setInvQty gave to an entry of the same bill.
                        setErr(entry, res, stockBFMap, alertMsg.length() > 0 ? alertMsg.deleteCharAt(alertMsg.length() - 1).append("。").toString() : alertMsg.toString());
                    }
                }
            }
            // Removed after the loop so failures do not disturb iteration.
            targetBillObjs.removeAll(failed);
        }
    }

    /**
     * @param targetBillObjs
     * @param stockBFMap
     * @param res
     * @Description 处理库存预留并保存单据
     * @return void
     */
    public static void dealInvRealbalance(List<DynamicObject> targetBillObjs,
                                          Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res,
                                          String targetName, List<Object> saveSuccessList, Map<String, BigDecimal> billCanbfqty) {
        //调用库存接口请求参数信息

        logger.info("autoReservePredictStr调用库存接口请求参数信息：" + targetBillObjs);

        // Calls the remote reservation service with all target bills under a fixed entity name.
        // The reply is read as a JSON array with one object per bill, and only bills reported as
        // Failed or PartSuccess are examined for failed rows.
        Object invokeBizService = DispatchServiceHelper.
                invokeBizService("mpscmm", "mscommon", "MpsReserveService", "autoReservePredictStr", new Object[]{"im_mdc_mftproorder", targetBillObjs.toArray(new DynamicObject[]{})});
        logger.info("autoReservePredictStr调用库存接口信息返回：" + invokeBizService);
        // failedMap holds, per bill id, the entry ids whose row result was Failed; rowDataMap
        // keeps those rows' JSON so error texts can show reserved quantities.
        Map<Long, Set<Long>> failedMap = new HashMap<>(16);//主单ID，失败行
        Map<Long, JSONObject> rowDataMap = new HashMap<>(16);//分录ID  分录相关信息
        if (invokeBizService != null) {
            JSONArray parseArray = JSON.parseArray((String) invokeBizService);
            for (int i = 0; i < parseArray.size(); i++) {
                JSONObject data = (JSONObject) parseArray.get(i);
                String reserveResultType = (String) data.get("reserveResultType");//库存调用结果
                Long billId = (Long) data.get("billId");
                // Bills reported as fully successful are skipped, so their rows are never treated
                // as failed even if a row result says otherwise.
                if ("Failed".equals(reserveResultType) || "PartSuccess".equals(reserveResultType)) {
                    JSONArray entry = (JSONArray) data.get("entryResultList");
                    Set<Long> entryFailedSet = new HashSet<>(16);//处理失败行数据
                    for (int rowindex = 0; rowindex < entry.size(); rowindex++) {
                        JSONObject rowdata = (JSONObject) entry.get(rowindex);
                        String rowReserveResultType = (String) rowdata.get("reserveResultType");//库存调用结果
                        Long entryId = (Long) rowdata.get("entryId");
                        if ("Failed".equals(rowReserveResultType)) {
                            entryFailedSet.add(entryId);
                            rowDataMap.put(entryId, rowdata);
                        }
                    }
                    // A partly failed bill whose rows are all reported as successes does not enter
                    // failedMap.
                    if (!entryFailedSet.isEmpty()) {
                        failedMap.put(billId, entryFailedSet);
                    }
                }
            }
        }
        //处理库存返回结果信息
        logger.info("autoReservePredictStr---failedMap----" + failedMap);
        if (failedMap != null && !failedMap.isEmpty()) {
            List<DynamicObject> romoveList = new ArrayList<>(8);//处理全单删除数据
            for (DynamicObject targetBillObj : targetBillObjs) {
                Long id = (Long) targetBillObj.getPkValue();
                DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
                if (failedMap.containsKey(id)) {
                    Set<Long> eset = failedMap.get(id);
                    // Compares counts only: when the number of failed entry ids equals the number
                    // of entries, the whole bill is dropped and every entry gets an error.
                    if (eset.size() == billEntry.size()) {
                        romoveList.add(targetBillObj);
                        for (DynamicObject entry : billEntry) {
                            String mpsReserveServiceError = getMpsReserveServiceError(entry, rowDataMap);
                            logger.info("autoReservePredictStr---mpsReserveServiceError----" + mpsReserveServiceError);
                            setErr(entry, res, stockBFMap, mpsReserveServiceError);
                        }
                    }
                }
            }
            if (!romoveList.isEmpty()) {
                // Whole bills are removed before the partial pass, so the partial pass only sees
                // bills with some surviving rows.
                targetBillObjs.removeAll(romoveList);
            }
            if (targetBillObjs != null && !targetBillObjs.isEmpty()) {
                for (DynamicObject targetBillObj : targetBillObjs) {
                    Long id = (Long) targetBillObj.getPkValue();
                    DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
                    if (failedMap.containsKey(id)) {
                        Set<Long> eset = failedMap.get(id);
                        for (DynamicObject entry : billEntry) {
                            Long entryid = entry.getLong("id");
                            if (eset.contains(entryid)) {
                                String mpsReserveServiceError = getMpsReserveServiceError(entry, rowDataMap);
                                logger.info("autoReservePredictStr---mpsReserveServiceError222----" + mpsReserveServiceError);
                                setErr(entry, res, stockBFMap, mpsReserveServiceError);
                            }
                        }
                        // Errors are recorded before the rows are removed, because setErr reads
                        // the entry's source and stock ids.
                        billEntry.removeIf(x -> eset.contains(x.getLong("id")));
                    }
                }
            }
        }
        // With no bills left there is nothing to save, and saveSuccessList stays unchanged.
        if (targetBillObjs.isEmpty()) {
            return;
        }
        //调用单据保存
        long start3 = System.currentTimeMillis();
        int size3 = targetBillObjs.size();
        // billCanbfqty is serialised to JSON and passed into the save operation as an option
        // variable.
        String billCanbfqtyStr = JSON.toJSONString(billCanbfqty);
        OperateOption saveOption = getOperateOption();
        saveOption.setVariableValue("billCanbfqtyStr", billCanbfqtyStr);
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName, targetBillObjs.toArray(new DynamicObject[]{}), saveOption);
        logger.info("生产倒冲平台保存领料单,共" + size3 + "条，,耗时：" + (System.currentTimeMillis() - start3));
        // setErrlog records failures for bills the save rejected and removes them from
        // targetBillObjs.
        setErrlog(saveResult, targetBillObjs, stockBFMap, res, "save");
        // Only primary keys reported as saved are added, so callers can later compare them with
        // submit results in deleteRes.
        saveSuccessList.addAll(saveResult.getSuccessPkIds());
    }

    /**
     * @param: entry 分录
     * @param: rowDataMap 行相关数据
     * @Description: 组装错误信息
     */
    public static String getMpsReserveServiceError(DynamicObject entry, Map<Long, JSONObject> rowDataMap) {
        // Returns an empty string when the entry id has no failed-row data; otherwise it builds
        // one message naming the material from material.masterid and filling the third to fifth
        // placeholders with reservedQty, reservedBaseQty and reservedQty2nd in that order. An
        // absent quantity shows as zero.
        StringBuilder sb = new StringBuilder();
        Long entryid = entry.getLong("id");
        if (rowDataMap.containsKey(entryid)) {
            //存在当前行错误数据
            JSONObject jsonObject = rowDataMap.get(entryid);
            // The entry must have a material with a masterid, since the name and number come from
            // the master record.
            DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
            String materialName = material.getString("name");
            String materialNumber = material.getString("number");

            BigDecimal reservedQty = jsonObject.get("reservedQty") == null ? BigDecimal.ZERO : (BigDecimal) jsonObject.get("reservedQty");
            BigDecimal reservedBaseQty = jsonObject.get("reservedBaseQty") == null ? BigDecimal.ZERO : jsonObject.getBigDecimal("reservedBaseQty");
            BigDecimal reservedQty2nd = jsonObject.get("reservedQty2nd") == null ? BigDecimal.ZERO : (BigDecimal) jsonObject.get("reservedQty2nd");
            sb.
                    append(String.format(ResManager.loadKDString("倒冲物料%1$s（%2$s），需求基本数量%3$s，预留基本数量%4$s，预留短缺基本数量%5$s，预留失败；", "StockBackFlushUtils_22", "scmc-mm-mdc", new Object[0]),
                            materialName, materialNumber, reservedQty, reservedBaseQty, reservedQty2nd));
        }
        String returnstr = sb.toString();
        logger.info("getMpsReserveServiceError:" + returnstr);
        return returnstr;
    }

    /*
     * @Description 库存扣减逻辑
     * @param targetBillObjs
     * @param stockBFMap
     * @param res
     * @return void
     */
    public static void dealInvRealbalance2(List<DynamicObject> targetBillObjs,
                                           Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        //获取即时库存更新规则
        List<UpdateRule> rules = BalManager.loadUpdateRule("im_inv_realbalance");
        // Uses the first real-time balance update rule whose entity is the issue order entity; if
        // none exists, get() throws NoSuchElementException.
        UpdateRule updateRule = rules.stream().filter(rule -> "im_mdc_mftproorder".equals(rule.getEntityNumber())).findFirst().get();
        // Keys of this map are balance field names and values are the matching bill entry field
        // names; filterTarData reads entry values through the values.
        Map<String, String> targetSrcColMap = updateRule.getTargetSrcColMap();
        // Both getInvRealAvbbaseqty and filterTarData split this same string, so their "@"-joined
        // keys list the same fields in the same order.
        String fieldstr = String.join(",", targetSrcColMap.keySet());
        // Available quantities come from one query covering all bills' organisations and materials
        // and are summed per key.
        Map<String, BigDecimal> invRealAvbbaseqtyMap = getInvRealAvbbaseqty(fieldstr, targetBillObjs);

        //获取可用库存
        Map<Long, List<Map<String, Object>>> failedMap = filterTarData(invRealAvbbaseqtyMap, fieldstr, targetBillObjs, targetSrcColMap);//处理库存返回结果信息
        logger.info("dealInvRealbalance---failedMap--" + failedMap);
        // Unlike dealInvRealbalance, this method only prunes bills and rows and records errors; it
        // does not save.
        if (failedMap != null && !failedMap.isEmpty()) {
            List<DynamicObject> romoveList = new ArrayList<>(8);//处理全单删除数据
            for (DynamicObject targetBillObj : targetBillObjs) {
                Long id = (Long) targetBillObj.getPkValue();
                DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
                if (failedMap.containsKey(id)) {
                    List<Map<String, Object>> eset = failedMap.get(id);
                    // A bill whose every entry lacks stock is dropped whole, with the error
                    // recorded on each entry.
                    if (eset.size() == billEntry.size()) {
                        romoveList.add(targetBillObj);
                        for (DynamicObject entry : billEntry) {
                            DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
                            String materialName = material.getString("name");
                            String materialNumber = material.getString("number");
                            Map<String, Object> proOrderInfo = getProOrderInfo(entry, eset);
                            String entryid = entry.getPkValue().toString();
                            BigDecimal baseqty = BigDecimal.ZERO;
                            BigDecimal avbbaseqty = BigDecimal.ZERO;
                            if (proOrderInfo.containsKey(entryid)) {
                                BigDecimal tempAvbqty = (BigDecimal) proOrderInfo.get("avbbaseqty");
                                // The shown available quantity starts at zero and takes the
                                // recorded value only when larger, so a negative available of -5
                                // is shown as 0 while 3 is shown as 3.
                                if (avbbaseqty.compareTo(tempAvbqty) < 0) {
                                    avbbaseqty = tempAvbqty;
                                }
                                baseqty = (BigDecimal) proOrderInfo.get("baseqty");
                            }
                            String manubill = entry.getString("manubill");
                            String format = String.format(ResManager.loadKDString("库存查询倒冲物料%1$s（%2$s），基本数量%3$s，可用基本数量%4$s，库存不足", "StockBackFlushUtils_24", "scmc-mm-mdc", new Object[0]),
                                    materialName, materialNumber, baseqty, avbbaseqty);
                            logger.info("dealInvRealbalance---整单删除--manubill--" + manubill + format);
                            setErr(entry, res, stockBFMap, format);
                        }
                    }
                }
            }
            if (!romoveList.isEmpty()) {
                targetBillObjs.removeAll(romoveList);
            }
            if (targetBillObjs != null && !targetBillObjs.isEmpty()) {
                for (DynamicObject targetBillObj : targetBillObjs) {
                    Long id = (Long) targetBillObj.getPkValue();
                    DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
                    if (failedMap.containsKey(id)) {
                        List<Map<String, Object>> eset = failedMap.get(id);
                        // Entry primary keys are compared as strings because filterTarData stores
                        // them that way.
                        Set<String> errorEntry = new HashSet<>(billEntry.size());
                        for (DynamicObject entry : billEntry) {
                            String entryid = entry.getPkValue().toString();
                            Map<String, Object> proOrderInfo = getProOrderInfo(entry, eset);
                            // Only entries that failed the stock check get an error and are
                            // removed; the rest of the bill stays.
                            if (proOrderInfo.containsKey(entryid)) {
                                DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
                                String materialName = material.getString("name");
                                String materialNumber = material.getString("number");
                                BigDecimal baseqty = BigDecimal.ZERO;
                                BigDecimal avbbaseqty = BigDecimal.ZERO;
                                if (proOrderInfo.containsKey(entryid)) {
                                    BigDecimal tempAvbqty = (BigDecimal) proOrderInfo.get("avbbaseqty");
                                    if (avbbaseqty.compareTo(tempAvbqty) < 0) {
                                        avbbaseqty = tempAvbqty;
                                    }
                                    baseqty = (BigDecimal) proOrderInfo.get("baseqty");
                                }
                                String manubill = entry.getString("manubill");
                                String format = String.format(ResManager.loadKDString("库存查询倒冲物料%1$s（%2$s），基本数量%3$s，可用基本数量%4$s，库存不足", "StockBackFlushUtils_24", "scmc-mm-mdc", new Object[0]),
                                        materialName, materialNumber, baseqty, avbbaseqty);

                                logger.info("dealInvRealbalance---分录删除---manubill--" + manubill + format);
                                setErr(entry, res, stockBFMap, format);
                                errorEntry.add(entryid);
                            }
                        }
                        // Removal happens after errors are written so setErr can still read each
                        // removed entry's ids.
                        billEntry.removeIf(x -> errorEntry.contains(x.getPkValue().toString()));
                    }
                }
            }
        }
    }

    /*
     * @Description 按可用库存筛选库存不足的分录
     * @param invRealAvbbaseqtyMap 可用库存
     * @param fieldstr        过滤key
     * @param targetBillObjs  单据信息
     * @param targetSrcColMap 源字段和目标字段关系
     * @return java.util.Map<java.lang.Long,java.util.List<java.util.Map<java.lang.String,java.lang.Object>>>
     */
    public static Map<Long, List<Map<String, Object>>> filterTarData(Map<String, BigDecimal> invRealAvbbaseqtyMap, String fieldstr,
                                                                     List<DynamicObject> targetBillObjs, Map<String, String> targetSrcColMap) {
        // Builds one key per entry from the update rule's fields and checks it against the
        // available map. If the key exists and the available quantity covers the entry's base
        // quantity, the remainder is stored back; otherwise the entry is recorded as failed with
        // the available and required amounts. A missing key fails with available zero. For
        // example, with 10 available and two entries needing 6 each, the first leaves 4 and the
        // second fails with 4 shown as available. A failed entry does not reduce the stock.
        Map<Long, List<Map<String, Object>>> failMap = new HashMap<>(targetBillObjs.size());
        String[] split = fieldstr.split(",");
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObject org = targetBillObj.getDynamicObject("org");
            // Bills without an organisation use 0 in the org part of the key.
            Long orgid = 0L;
            if (org != null) {
                orgid = org.getLong("id");
            }
            Long pkValue = (Long) targetBillObj.getPkValue();

            DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
            List<Map<String, Object>> fialEntry = new ArrayList<>(billEntry.size());//处理失败行数据

            for (int i = 0; i < billEntry.size(); i++) {
                DynamicObject entry = billEntry.get(i);
                StringBuilder key = new StringBuilder();
                for (String field : split) {
                    if (targetSrcColMap.containsKey(field)) {
                        String tarfield = targetSrcColMap.get(field);
                        // The org part comes from the bill header, not from the entry.
                        if ("org".equals(tarfield)) {
                            key.append(orgid).append("@");
                        } else {
                            Object rdata = entry.get(tarfield);
                            // The test is on the balance field name, so any field whose name
                            // contains date or qty is left out of the key, matching
                            // getInvRealAvbbaseqty.
                            if (!field.contains("date") && field.indexOf("qty") < 0) {
                                if (rdata instanceof DynamicObject) {
                                    DynamicObject dyData = (DynamicObject) rdata;
                                    Long dataid = 0L;
                                    if (dyData != null) {
                                        dataid = dyData.getLong("id");
                                    }
                                    key.append(dataid);
                                } else if (rdata instanceof Date) {
                                    logger.info("dealInvRealbalance---Date--" + tarfield);
                                    // A Date value adds nothing to the key, not even the
                                    // separator.
                                    continue;
                                } else if (rdata instanceof String) {
                                    String str = (String) rdata;
                                    key.append(str.trim());
                                } else if (rdata == null) {
                                    // A null value adds "0".
                                    key.append("0");
                                } else {
                                    key.append(rdata);
                                }
                                key.append("@");
                            } else {
                                logger.info("dealInvRealbalance--field--key---" + field);
                            }
                        }
                    }
                }
                String pickKey = key.toString();
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                logger.info("dealInvRealbalance---pickKey--" + pickKey);
                if (invRealAvbbaseqtyMap.containsKey(pickKey)) {
                    BigDecimal avbbaseqty = invRealAvbbaseqtyMap.get(pickKey);
                    logger.info("dealInvRealbalance---pickKey--" + pickKey + "--baseqty--" + baseqty);
                    BigDecimal subtract = avbbaseqty.subtract(baseqty);
                    logger.info("dealInvRealbalance--pickKey--" + pickKey + "--avbbaseqty--" + avbbaseqty + "--subtract--" + subtract);
                    if (subtract.compareTo(BigDecimal.ZERO) >= 0) {
                        // Stores the remainder so later entries with the same key draw from what
                        // is left.
                        invRealAvbbaseqtyMap.put(pickKey, subtract);
                    } else {
                        String entryid = entry.getPkValue().toString();
                        Map<String, Object> fialMap = new HashMap<>(8);
                        fialMap.put("avbbaseqty", avbbaseqty);
                        fialMap.put("baseqty", baseqty);
                        // The entry id is stored as both key and value so getProOrderInfo can find
                        // this failure by the entry id.
                        fialMap.put(entryid, entryid);
                        fialEntry.add(fialMap);
                    }
                } else {
                    logger.info("dealInvRealbalance---未匹配到库存--pickKey--" + pickKey);
                    String entryid = entry.getPkValue().toString();
                    Map<String, Object> fialMap = new HashMap<>(8);
                    fialMap.put("avbbaseqty", BigDecimal.ZERO);
                    fialMap.put("baseqty", baseqty);
                    fialMap.put(entryid, entryid);
                    fialEntry.add(fialMap);
                }
            }
            // Bills with no failing entries get no map entry, so callers treat them as fully
            // passing.
            if (!fialEntry.isEmpty()) {
                failMap.put(pkValue, fialEntry);
            }
        }
        return failMap;
    }

    /*
     * @Description 组装可用库存map
     * @param fieldstr
     * @param targetBillObjs
     * @return java.util.Map<java.lang.String,java.math.BigDecimal>
     */
    public static Map<String, BigDecimal> getInvRealAvbbaseqty(String fieldstr, List<DynamicObject> targetBillObjs) {
        // Queries available stock for all bills' organisations and materials, builds each row's
        // key from the rule fields in fieldstr order, leaving out names containing date or qty,
        // and sums avbbaseqty for rows that share a key. For example two rows with the same key
        // and quantities 5 and 3 give 8. A missing avbbaseqty counts as zero.
        logger.info("dealInvRealbalance--fieldstr---" + fieldstr);
        String[] split = fieldstr.split(",");

        Map<String, Object> invRealAccFilter = getInvRealAccFilter(targetBillObjs);
        InvRealAccQueryService invReal = new InvRealAccQueryService();
        List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(invRealAccFilter);
        Map<String, BigDecimal> invQtyMap = new HashMap<>(invQtys.size());
        if (invQtys != null && !invQtys.isEmpty()) {
            for (Map<String, Object> map : invQtys) {
                BigDecimal avbbaseqty = BigDecimal.ZERO;
                if (map.get("avbbaseqty") != null) {
                    avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
                }
                StringBuilder key = new StringBuilder();
                for (String field : split) {
                    if (field.indexOf("date") < 0 && field.indexOf("qty") < 0) {
                        // Values are appended as they come from the query row; the key format must
                        // match what filterTarData builds from the bill entries.
                        key.append(map.get(field));
                        key.append("@");
                    }else{
                        logger.info("dealInvRealbalance--field---" + field);
                    }
                }
                String invkey = key.toString();
                // Rows sharing a key, such as rows for different lots when lot is not a rule
                // field, are added together.
                if (invQtyMap.containsKey(invkey)) {
                    BigDecimal avbbaseqty2 = invQtyMap.get(invkey);
                    logger.info("dealInvRealbalance---invkey--" + invkey + "--前avbbaseqty--" + avbbaseqty2 + "---后avbbaseqty--" + avbbaseqty);
                    avbbaseqty = avbbaseqty.add(avbbaseqty2);
                }
                invQtyMap.put(invkey, avbbaseqty);
            }
        }
        logger.info("dealInvRealbalance--invQtyMap---" + invQtyMap);
        return invQtyMap;
    }


    /**
     * @param targetBillObjs
     * @Description 获取库存过滤条件
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getInvRealAccFilter(List<DynamicObject> targetBillObjs) {
        // Collects every organisation id and material master id across all bills and wraps them as
        // {"data": {"org": {"id": set}, "material": {"id": set}}}, the same shape getInvQtyParams
        // uses for one entry. Bills without an organisation and entries without a material add
        // nothing.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>(16);
        LinkedHashMap<String, Object> orgParams = new LinkedHashMap<>(1);
        Set<Long> orgidSet = new HashSet<>(16);
        Set<Long> materialSet = new HashSet<>(16);

        for (DynamicObject pickData : targetBillObjs) {
            DynamicObject org = pickData.getDynamicObject("org");
            if (org != null) {
                orgidSet.add(org.getLong("id"));
            }
            DynamicObjectCollection billentry = pickData.getDynamicObjectCollection("billentry");
            for (DynamicObject row : billentry) {
                DynamicObject material = row.getDynamicObject("material");
                if (material != null) {
                    DynamicObject masterid = material.getDynamicObject("masterid");
                    // Uses the material's master record id, so each material must have a masterid.
                    materialSet.add(masterid.getLong("id"));
                }
            }
        }
        orgParams.put("id", orgidSet);
        logger.info("getInvRealAccFilter--orgidSet---" + orgidSet);
        params.put("org", orgParams);
        LinkedHashMap<String, Object> materialParams = new LinkedHashMap<>(1);
        materialParams.put("id", materialSet);
        logger.info("getInvRealAccFilter--materialSet---" + materialSet);
        params.put("material", materialParams);

        Map<String, Object> newParams = new HashMap<>(16);
        newParams.put("data", params);
        return newParams;
    }


    /**
     * @param: params 扣减参数
     * @param: entry 分录
     * @param: seq 行号
     * @Description: 组装即时库存数据
     */
    private static String setInvQty(Map<String, Object> params, DynamicObject entry, int seq,
                                    Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        // Queries available stock for one entry and uses only the first returned row. If the entry
        // needs more than is available and the available amount is positive, the entry's base,
        // second-unit and main quantities are replaced by the available values and its rows are
        // marked E. If the available amount is zero or less, or nothing is returned, a per-row
        // message is returned. Otherwise the entry is unchanged and an empty string is returned.
        // For example, needing 10 with 4 available sets the entry to 4.
        InvRealAccQueryService invReal = new InvRealAccQueryService();
        List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
        String resStr = "";
        DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
        String materialName = material.getString("name");
        String materialNumber = material.getString("number");

        logger.info("查询即时库存" + materialName + materialNumber + params.toString() + "结果：" + invQtys.toString());
        if (invQtys != null && !invQtys.isEmpty()) {
            Map<String, Object> map = invQtys.get(0);
            BigDecimal avbbaseqty = BigDecimal.ZERO;
            if (map.get("avbbaseqty") != null) {
                avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
            }
            BigDecimal baseqty = entry.getBigDecimal("baseqty");
            //实际可用库存小于所需库存
            if (baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("baseqty", map.get("avbbaseqty"));
                entry.set("qtyunit2nd", map.get("avbbtndqty"));
                entry.set("qty", map.get("avbbqty"));
                if (res != null) {
                    // E is the marker that setLogBillEntry turns into the partial-backflush status
                    // and message.
                    setErr(entry, res, stockBFMap, "E");
                }
            } else if (avbbaseqty.compareTo(BigDecimal.ZERO) <= 0) {
                //实际可用库存小于等于0
                resStr = String.format(ResManager.loadKDString("分录第%1$s行倒冲物料%2$s（%3$s），库存数量≤0；", "StockBackFlushUtils_4", "scmc-mm-mdc", new Object[0]),
                        seq, materialName, materialNumber);
            }
        } else {
            // No stock row at all is reported the same way as a zero quantity.
            resStr = String.format(ResManager.loadKDString("分录第%1$s行倒冲物料%2$s（%3$s），库存数量≤0；", "StockBackFlushUtils_4", "scmc-mm-mdc", new Object[0]),
                    seq, materialName, materialNumber);
        }
        return resStr;
    }

    /**
     * @param: entry 分录
     * @Description: 判断即时库存必填字段是否为空
     */
    private static String invQtyValidateAlertMsg(DynamicObject entry) {
        // Returns an empty string when all required fields are present. A null material returns
        // its own message at once. Otherwise every missing item among unit, non-zero quantity and
        // the six outbound type, status, owner and keeper fields is named, joined by "、", after a
        // leading "cannot be empty" phrase.
        DynamicObject material = entry.getDynamicObject("material");
        if (Objects.isNull(material)) {
            return ResManager.loadKDString("物料为空", "StockBackFlushUtils_5", "scmc-mm-mdc", new Object[0]);
        }
        Object unit = entry.get("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        Object outInvType = entry.get("outinvtype");
        Object outInvStatus = entry.get("outinvstatus");
        Object outOwnerType = entry.get("outownertype");
        Object outOwner = entry.get("outowner");
        Object outKeeperType = entry.get("outkeepertype");
        Object outKeeper = entry.get("outkeeper");

        StringBuilder alertMsg = new StringBuilder();
        // One combined check decides whether any message is built; each item below then adds its
        // label, with a separator when it is not the first.
        if (null == unit || BigDecimal.ZERO.compareTo(qty) == 0 || null == outInvType || null == outInvStatus
                || null == outOwnerType || null == outOwner || null == outKeeperType || null == outKeeper) {

            if (null == unit) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("计量单位", "StockBackFlushUtils_6", "scmc-mm-mdc", new Object[0])
                );
            }

            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("数量", "StockBackFlushUtils_7", "scmc-mm-mdc", new Object[0])
                );
            }

            if (null == outInvType) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库库存类型", "StockBackFlushUtils_8", "scmc-mm-mdc", new Object[0])
                );
            }

            if (null == outInvStatus) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库库存状态", "StockBackFlushUtils_9", "scmc-mm-mdc", new Object[0])
                );
            }

            if (null == outOwnerType) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库货主类型", "StockBackFlushUtils_10", "scmc-mm-mdc", new Object[0])
                );
            }

            if (null == outOwner) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库货主", "StockBackFlushUtils_11", "scmc-mm-mdc", new Object[0]));
            }

            if (null == outKeeperType) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库保管者类型", "StockBackFlushUtils_12", "scmc-mm-mdc", new Object[0])
                );
            }

            if (null == outKeeper) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库保管者", "StockBackFlushUtils_13", "scmc-mm-mdc", new Object[0])
                );
            }
            String msg = ResManager.loadKDString("不能为空", "StockBackFlushUtils_14", "scmc-mm-mdc", new Object[0]);
            // Inserted at position zero so the phrase comes before the list of field labels.
            alertMsg.insert(0, msg);
        }
        if (alertMsg.length() > 0) {
            return alertMsg.toString();
        } else {
            return alertMsg.toString();
        }
    }

    /**
     * Builds the real-time stock query for one entry as {"data": params}. Organisation, material
     * master, unit, inventory type, status, owner and keeper are always included; warehouse,
     * location, base unit, second unit, auxiliary property, lot and project are added only when
     * the entry has them. The caller must ensure the entry has a material with a masterid and a
     * non-null unit, which handleInvQty checks first through invQtyValidateAlertMsg, apart from
     * the masterid.
     */
    public static Map<String, Object> getInvQtyParams(DynamicObject entry, DynamicObject org) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>(16);
        LinkedHashMap<String, Object> orgParams = new LinkedHashMap<>(1);
        orgParams.put("id", org.getPkValue());
        params.put("org", orgParams);

        DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
        LinkedHashMap<String, Object> materialParams = new LinkedHashMap<>(1);
        materialParams.put("id", material.getPkValue());
        params.put("material", materialParams);

        DynamicObject unit = entry.getDynamicObject("unit");
        Object outInvType = entry.get("outinvtype");
        Object outInvStatus = entry.get("outinvstatus");
        String outOwnerType = entry.getString("outownertype");
        Object outOwner = entry.get("outowner");
        String outKeeperType = entry.getString("outkeepertype");
        Object outKeeper = entry.get("outkeeper");

        LinkedHashMap<String, Object> unitParams = new LinkedHashMap<>(1);
        unitParams.put("id", unit.getPkValue());
        params.put("unit", unitParams);

        LinkedHashMap<String, Object> invtypeParams = new LinkedHashMap<>(1);
        // getId turns a missing or unsupported value into 0, so the filter still has an id for
        // these fields.
        invtypeParams.put("id", getId(outInvType));
        params.put("invtype", invtypeParams);

        LinkedHashMap<String, Object> invstatusParams = new LinkedHashMap<>(1);
        invstatusParams.put("id", getId(outInvStatus));
        params.put("invstatus", invstatusParams);

        // Owner and keeper types are sent as plain strings, not as id maps.
        params.put("ownertype", outOwnerType);

        LinkedHashMap<String, Object> outOwnerParams = new LinkedHashMap<>(1);
        outOwnerParams.put("id", getId(outOwner));
        params.put("owner", outOwnerParams);

        params.put("keepertype", outKeeperType);

        LinkedHashMap<String, Object> outKeeperParams = new LinkedHashMap<>(1);
        outKeeperParams.put("id", getId(outKeeper));
        params.put("keeper", outKeeperParams);

        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        if (warehouse != null) {
            LinkedHashMap<String, Object> warehouseParams = new LinkedHashMap<>(1);
            warehouseParams.put("id", warehouse.getPkValue());
            params.put("warehouse", warehouseParams);
        }

        DynamicObject location = entry.getDynamicObject("location");
        if (location != null) {
            LinkedHashMap<String, Object> locationParams = new LinkedHashMap<>(1);
            locationParams.put("id", location.getPkValue());
            params.put("location", locationParams);
        }

        Object auxpty = entry.get("auxpty");
        // An auxiliary property is sent only when it is a DynamicObject or a Long whose string
        // form is not "0"; any other type is left out of the filter.
        if (auxpty instanceof DynamicObject && (!"0".equals(auxpty.toString()))) {
            LinkedHashMap<String, Object> auxptyParams = new LinkedHashMap<>(1);
            auxptyParams.put("id", ((DynamicObject) auxpty).getPkValue());
            params.put("auxpty", auxptyParams);
        } else if (auxpty instanceof Long && (!"0".equals(auxpty.toString()))) {
            LinkedHashMap<String, Object> auxptyParams = new LinkedHashMap<>(1);
            auxptyParams.put("id", auxpty);
            params.put("auxpty", auxptyParams);
        }

        String lotnumber = entry.getString("lotnumber");
        // A lot number is added only when non-empty, so entries without a lot match any lot.
        if (!lotnumber.isEmpty()) {
            params.put("lotnum", lotnumber);
        }

        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        if (baseunit != null) {
            LinkedHashMap<String, Object> baseunitParams = new LinkedHashMap<>(1);
            baseunitParams.put("id", baseunit.getPkValue());
            params.put("baseunit", baseunitParams);
        }

        Object unit2nd = entry.get("unit2nd");
        if (unit2nd != null) {
            LinkedHashMap<String, Object> unit2ndParams = new LinkedHashMap<>(1);
            unit2ndParams.put("id", getId(unit2nd));
            params.put("unit2nd", unit2ndParams);
        }

        Object project = entry.get("project");
        if (project instanceof DynamicObject && (!"0".equals(project.toString()))) {
            LinkedHashMap<String, Object> projectParams = new LinkedHashMap<>(1);
            projectParams.put("id", ((DynamicObject) project).getPkValue());
            params.put("project", projectParams);
        } else if (project instanceof Long && (!"0".equals(project.toString()))) {
            LinkedHashMap<String, Object> projectParams = new LinkedHashMap<>(1);
            projectParams.put("id", project);
            params.put("project", projectParams);
        }

        Map<String, Object> newParams = new HashMap<>(16);
        newParams.put("data", params);
        return newParams;
    }

    /**
     * Returns the id of a DynamicObject, a Long as it is, and 0L for null or any other type; for
     * example an Integer 5 gives 0L.
     */
    private static Object getId(Object outKeeper) {
        if (outKeeper == null) {
            return 0L;
        }
        if (outKeeper instanceof DynamicObject) {
            return ((DynamicObject) outKeeper).getLong("id");
        }
        if (outKeeper instanceof Long) {
            return (Long) outKeeper;
        }
        return 0L;
    }

    /**
     * @param: objs 入库单据
     * @param: selectProperties 事务类型查询字段
     * @Description: 根据生产订单获得事务类型
     */
    public static Map<Long, DynamicObject> getTransMap(DynamicObject[] objs, String selectProperties) {
        // Returns each production or outsourcing order id mapped to its loaded transaction type
        // object. The first bill's entity name decides which order entity, transaction type entity
        // and entry field to read, so all bills must be of one entity. Order ids come from every
        // entry of every bill, and orders whose transaction type is not loaded are left out.
        Set<Long> orderIdSet = new HashSet<>(16);
        Set<Long> transIdSet = new HashSet<>(16);
        String orderEntity = "";
        String orderFiled = "";
        String tranEntity = "";
        Map<Long, DynamicObject> orderTransMap = new HashMap<>(16);
        // Null or empty input returns an empty map before any query.
        if (objs == null || objs.length == 0) {
            return orderTransMap;
        }
        String name = objs[0].getDataEntityType().getName();
        if ("im_mdc_omcmplinbill".equals(name)) {
            orderEntity = "om_mftorder";
            tranEntity = "mpdm_transactproduct";
            orderFiled = "manubillid";
            // returnbackflush is appended for this entity here, and again for every entity in the
            // load below.
            selectProperties = selectProperties + ",returnbackflush";
        } else if ("im_mdc_mftmanuinbill".equals(name) || "im_mdc_mftreturnbill".equals(name)) {
            orderEntity = "pom_mftorder";
            // Only the first bill's productiondomain decides between the two production order
            // entities.
            if ("E".equals(objs[0].getString("productiondomain"))) {
                orderEntity = "prop_mftorder";
            }
            tranEntity = "mpdm_transactproduct";
            orderFiled = "mainbillid";
        } else if ("im_mdc_ominbill".equals(name)) {
            orderEntity = "pm_om_purorderbill";
            tranEntity = "mpdm_transactout";
            orderFiled = "mainbillid";
        }
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryCol) {
                Long mainbillid = entry.getLong(orderFiled);
                orderIdSet.add(mainbillid);
            }
        }
        Map<Long, DynamicObject> transMap = new HashMap<>(16);
        // Returns early when no entry carries an order id, so no query runs with an empty list.
        if (orderIdSet.isEmpty()) {
            return orderTransMap;
        }
        Map<Long, Long> map = new HashMap<>(16);
        // The DataSet is opened in try-with-resources so it is closed even if reading fails.
        try (DataSet orderDataSet = QueryServiceHelper.queryDataSet("queryTransactionType", orderEntity,
                "id,transactiontype", new QFilter[]{new QFilter("id", "in", orderIdSet)}, "id")) {
            while (orderDataSet.hasNext()) {
                Row row = orderDataSet.next();
                map.put(row.getLong("id"), row.getLong("transactiontype"));
            }
        }

        transIdSet.addAll(map.values());
        if (!transIdSet.isEmpty()) {
            // The returnbackflush field is always added so callers can read it from each
            // transaction type.
            Map<Object, DynamicObject> tranLoads = BusinessDataServiceHelper.loadFromCache(tranEntity, selectProperties + ",returnbackflush", new QFilter[]{new QFilter("id", "in", transIdSet)});
            for (Map.Entry<Object, DynamicObject> tranLoadDy : tranLoads.entrySet()) {
                DynamicObject tranLoad = tranLoadDy.getValue();
                transMap.put((Long) tranLoad.getPkValue(), tranLoad);
            }
            // Joins order id to transaction type id to loaded object; an order whose type id is
            // not in the loaded map gets no entry.
            map.forEach((k, v) -> {
                if (transMap.containsKey(v)) {
                    orderTransMap.put(k, transMap.get(v));
                }
            });
        }
        return orderTransMap;
    }

    /**
     * @param: sourcebillentry 单据来源
     * @Description: 单据来源识别
     */
    public static String getEntity(String sourcebillentry) {
        // Maps a one-letter source code to its entity name, the reverse of the mapping in
        // fillInfo; any other code, including E, returns an empty string.
        if ("A".equals(sourcebillentry)) {
            return "im_mdc_mftmanuinbill";
        } else if ("B".equals(sourcebillentry)) {
            return "pom_mftorderreport";
        } else if ("C".equals(sourcebillentry)) {
            return "sfc_processreportbill";
        } else if ("D".equals(sourcebillentry)) {
            return "sfc_protransferbill";
        } else if ("F".equals(sourcebillentry)) {
            return "sfc_manftech";
        } else if ("G".equals(sourcebillentry)) {
            return "im_mdc_mftreturnbill";
        } else if ("H".equals(sourcebillentry)) {
            return "prop_mftorderreport";
        } else if ("I".equals(sourcebillentry)) {
            return "prop_processreportbill";
        } else {
            return "";
        }
    }

    /**
     * @param: bills 同步后来源单据
     * @param: sourcebill 来源单据
     * @param: model 筛选条件
     * @param: entityName 目标单据标识
     * @Description: 根据来源单据、单据头获取待倒冲信息
     * <p>
     * 单据类型识别，赋值单据查询信息，查询待倒冲数据
     */
    public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill,
                                                   IDataModel model, String entityName) {
        // Pairs each source row with the stock entries it should backflush and returns each pair
        // as [sourceRow, stockEntry, stockDocument]. The source code decides which field holds the
        // order entry id, which backflush times are allowed and which stock entity is read. A
        // stock entry is kept only if its backflush time is allowed, isbackflush is B, issuemode
        // is not C, it passes the material, process and beginworkbf checks, and, for return
        // sources, has qtytype A with a returning transaction type.
        List<List<Object>> gridList = new ArrayList<>(16);
        String orderEntryIdName = "billentry.mainbillentryid"; //生产订单信息
        String stockEntityName = "pom_mftstock";//生产备料单
        String backFlushTimeName = "A";//倒冲时点

        // Inbound and return sources read the order entry from the bill entry and only allow
        // backflush time A.
        if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
            orderEntryIdName = "billentry.mainbillentryid";
            backFlushTimeName = "A";
        }
        else if ("B".equals(sourcebill) || "C".equals(sourcebill)
                || "H".equals(sourcebill) || "I".equals(sourcebill)) {
            // For report sources the stock entity depends on the target entity name, not on the
            // source rows.
            if ("prop_mftorderreport".equals(entityName) || "prop_processreportbill".equals((entityName))) {
                stockEntityName = "prop_mftstock";
            }
            orderEntryIdName = "sumentry.mftentryid";
            backFlushTimeName = "B";
        } else if ("D".equals(sourcebill)) {
            orderEntryIdName = "outentryentity.manufactureentryid.id";
            backFlushTimeName = "B";
        } else if ("F".equals(sourcebill)) {
            orderEntryIdName = "mftentryseq";
            // Technology sources allow both times, and this exact "A,B" value also selects the
            // beginworkbf branch below.
            backFlushTimeName = "A,B";
        }
        logger.info("getBFBillInfo---stockEntityName---" + stockEntityName + "---entityName--" + entityName);

        Set<Object> orderEntryId = new HashSet<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            orderEntryId.add(bills.get(i).getLong(orderEntryIdName));
            // Only the first source row's productiondomain is checked, so a batch is read from one
            // stock entity.
            if (("A".equals(sourcebill) || "G".equals(sourcebill)) && i == 0) {
                String productiondomain = bills.get(i).getString("productiondomain");
                if ("E".equals(productiondomain)) {
                    stockEntityName = "prop_mftstock";
                }
            }

        }
        Map<Object, DynamicObject> stocks = getStockDym(orderEntryId, stockEntityName);//查询生产倒冲平台数据
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject reportDym = bills.get(i);
            long orderEntryid = reportDym.getLong(orderEntryIdName);
            // getLong returns a primitive that is boxed to Long for the lookup, matching the Long
            // primary keys getStockDym uses.
            DynamicObject stockDym = stocks.get(orderEntryid);
            if (stockDym != null && getStockDymFilterRes(stockDym, model)) {
                DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
                // Read once per stock document because all its entries share the transaction type.
                boolean transactiontype = stockDym.getBoolean("transactiontypeid.returnbackflush");
                for (int j = 0; j < stockEntry.size(); j++) {
                    String backflushtime = stockEntry.get(j).getString("backflushtime");
                    String isbackflush = stockEntry.get(j).getString("isbackflush");
                    String issuemode = stockEntry.get(j).getString("issuemode");
                    String qtytype = stockEntry.get(j).getString("qtytype");
                    if (Arrays.asList(backFlushTimeName.split(",")).contains(backflushtime) &&
                            "B".equals(isbackflush) &&
                            !"C".equals(issuemode) &&
                            // 参数过滤
                            getFilterRes(stockEntry.get(j), model) &&
                            // 过滤（工序汇报，工序转移来源） 工序匹配
                            sfcFilter(reportDym, sourcebill, stockEntry.get(j)) &&
                        //生产是否执行前倒冲
                            (("A,B".equals(backFlushTimeName) && stockEntry.get(j).getBoolean("beginworkbf")) ||
                                    (!"A,B".equals(backFlushTimeName) && !stockEntry.get(j).getBoolean("beginworkbf"))) &&
                            (!"G".equals(sourcebill) || ("A".equals(qtytype) && transactiontype))) {
                        List<Object> obj = new ArrayList<>(3);
                        obj.add(bills.get(i));
                        obj.add(stockEntry.get(j));
                        obj.add(stockDym);
                        gridList.add(obj);
                        // Once more than 200000 pairs are collected, the list is cleared and the
                        // query is rejected with a message to narrow the range.
                        if (gridList.size() > 200000) {
                            gridList.clear();
                            throw new KDBizException(ResManager.loadKDString("查询数据过多，请缩小查询范围。", "StockBackFlushUtils_21", "scmc-mm-mdc",
                                    new Object[0]));
                        }
                    }
                }
            }
        }
        return gridList;
    }

    /**
     * @param: stockEntryDym 生产倒冲平台分录
     * @param: model 筛选条件
     * @Description: 获取生产倒冲平台分录数据过滤条件
     */
    private static boolean getFilterRes(DynamicObject stockEntryDym, IDataModel model) {
        // With a model whose material multi-select is non-empty, an entry passes only if its
        // materielmasterid matches one of the selected fbasedataid records; a null model or an
        // empty selection lets every entry pass.
        if (model != null) {
            DynamicObjectCollection materials = (DynamicObjectCollection) model.getValue("materialidmain");
            if (Objects.nonNull(materials) && materials.size() > 0) {
                DynamicObject materialId = stockEntryDym.getDynamicObject("materielmasterid");
                for (DynamicObject material : materials) {
                    if ((materialId != null) && materialId.getPkValue().equals(material.getDynamicObject("fbasedataid").getPkValue())) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * @param: stockDym 生产倒冲平台单据
     * @param: model 筛选条件
     * @Description: 获取生产倒冲平台单据头数据过滤条件
     */
    private static boolean getStockDymFilterRes(DynamicObject stockDym, IDataModel model) {
        // Applies the header filters from the model: producing department, track number and
        // project must match when set, and orders with bizstatus C are excluded unless closeorder
        // is true. The model must hold a non-null closeorder value, since it is unboxed to
        // boolean. A null model lets every document pass.
        if (model != null) {
            //获取生产部门信息
            DynamicObject producedept = (DynamicObject) model.getValue("producedept");
            boolean closeOrder = (boolean) model.getValue("closeorder");
            if (producedept != null) {
                DynamicObject mftdeptorgid = stockDym.getDynamicObject("mftdeptorgid");
                if (mftdeptorgid == null || !mftdeptorgid.getPkValue().equals(producedept.getPkValue())) {
                    return false;
                }
            }
            //包含已关闭生产订单状态
            if (!closeOrder && "C".equals(stockDym.getString("orderentryid.bizstatus"))) {
                return false;
            }

            //匹配跟踪号
            DynamicObject tracknumber = (DynamicObject) model.getValue("tracknumber");
            if (tracknumber != null) {
                DynamicObject orderEntryDym = stockDym.getDynamicObject("orderentryid");
                // A stock document without an order entry skips the track number check rather than
                // failing it.
                if (orderEntryDym != null) {
                    DynamicObject object = orderEntryDym.getDynamicObject("tracknumber");
                    if (object == null || !object.getPkValue().equals(tracknumber.getPkValue())) {
                        return false;
                    }
                }
            }
            //匹配项目
            DynamicObject projectmain = (DynamicObject) model.getValue("projectmain");
            if (projectmain != null) {
                DynamicObject bdproject = stockDym.getDynamicObject("bdproject");
                if (bdproject == null || !bdproject.getPkValue().equals(projectmain.getPkValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @Description 生产入库单投入信息
     * @return java.lang.String
     */
    public static String getMftInBillSelects() {
        // getCanBFQty reads billentry.remainreturnbaseqty for inbound sources and getBFBillInfo
        // reads billentry.mainbillentryid and productiondomain, so these fields must stay in the
        // list.
        return "id" + ",billno,productiondomain,billentry.id,billentry.mainbillnumber,"
                + "billentry.mainbillid,billentry.mainbillentity,billentry.mainbillentryseq,"
                + "billentry.mainbillentryid," + "billentry.baseqty,billentry.remainreturnbaseqty,"
                + "billentry.returnbaseqty,billentry.materialmasterid,"
                + "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
    }

    /**
     * @Description 生产订单汇报
     * @return java.lang.String
     */
    public static String getMftOrderReportSelects() {
        // getBFBillInfo reads sumentry.mftentryid from report rows to find their stock documents.
        return "id" + ",billno,sumentry.id,sumentry.manufacturenun,"
                + "sumentry.manufacturerow,sumentry.mftentryid,sumentry.completbsqty," + "sumentry.seq,reportdate,sumentry.baseunit";
    }

    /**
     * @Description 工序汇报
     * @return java.lang.String
     */
    public static String getSfcReportSelects() {
        // For process reports getBFBillInfo reads sumentry.mftentryid and sfcFilter reads
        // sumentry.processseq and sumentry.oprno.
        return "id" + ",billno,sumentry.id,sumentry.manufacturenun,"
                + "sumentry.manufacturerow," + "sumentry.manufactureentryid sumentry.mftentryid,sumentry.completqty,"
                + "sumentry.completbaseqty,sumentry.seq,reportdate,sumentry.oprunit,"
                + "sumentry.baseunit,sumentry.processseq,sumentry.oprno";
    }

    /**
     * @Description 工序转移单来源选择
     * @return java.lang.String
     */
    public static String getSfcProtransSelects() {
        // For transfers getBFBillInfo reads outentryentity.manufactureentryid.id and sfcFilter
        // reads the out process oprparent and oprno.
        return "id" + ",billno,outentryentity.id,outentryentity.seq," +
                "outentryentity.manufactureentryid.id,outentryentity.transferbaseqty,"
                + "outentryentity.outprocessid,bizdate,outentryentity.outprocessid.oprparent,outentryentity.outprocessid.oprno";
    }

    /**
     * @Description 工序定义来源选择
     * @return java.lang.String
     */
    public static String getSfcManftechSelects() {
        // For technology sources getBFBillInfo reads mftentryseq and sfcFilter reads
        // oprentryentity.oprparent and oprentryentity.oprno.
        return "id" + ",billno,mftentryseq,baseqty,createtime," + "oprentryentity.id,oprentryentity.seq,oprentryentity.oprparent,oprentryentity.oprno";
    }

    /**
     * @param: stockEntry 生产倒冲平台分录
     * @param: stockDym 生产倒冲平台单据头
     * @param: bill 来源单据
     * @param: baseqtyName 字段名称
     * @param: sourcebill 单据来源
     * @Description: 计算倒冲数量
     */
    public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill,
                                         String baseqtyName, String sourcebill) {

        // Returns zero when the stock document's base quantity is zero, and the fixed demand
        // quantity when qtytype is B. Otherwise it returns sourceQty times demandqty divided by
        // the document's base quantity, rounded to the unit's precision with its rounding mode.
        // For example 30 × 12 / 100 at precision 2 gives 3.60, and 7 × 10 / 3 gives 23.33 with
        // half-up or 23.34 with round-up. The source field must hold a numeric string.
        BigDecimal qualityA = new BigDecimal(bill.getString(baseqtyName)).abs();

        DynamicObject mftstockEntryObj = stockEntry;
        // 事务类型不退料倒冲时，生产入库按剩余可退数量计算
        boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
        // Only inbound sources switch to the remaining returnable quantity, and only when the
        // transaction type is not set to return backflush.
        if (!isReturnBackFlush && StringUtils.equals("A", sourcebill)) {
            qualityA = new BigDecimal(bill.getString("billentry.remainreturnbaseqty")).abs();
        }

        BigDecimal baseQty = (BigDecimal) stockDym.get("baseqty");
        // Checked before dividing, so a zero base quantity returns zero instead of throwing
        // ArithmeticException.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
        int precision = materialunitid.getInt("precision");

        String qtyType = mftstockEntryObj.getString("qtytype");
        //固定数量
        if ("B".equals(qtyType)) {
            return mftstockEntryObj.getBigDecimal("demandqty");
        } else {
            return qualityA.multiply(mftstockEntryObj.getBigDecimal("demandqty"))
                    .divide(baseQty, precision, getRoundType(materialunitid));
        }
    }

    /**
     * Maps precisionaccount 1, 2 and 3 to half-up, down and up. Any other value keeps 0, which is
     * the value of BigDecimal.ROUND_UP, so it also rounds up.
     */
    private static int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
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
        }
        return roundType;
    }


    /**
     * @Description 分批
     * @param target
     * @param num
     * @return java.util.List<java.util.List < T>>
     */
    public static <T> List<List<T>> subList(List<T> target, int num) {
        // Splits target into consecutive chunks of num items; for example 10 items with num 3 give
        // [0,3), [3,6), [6,9) and [9,10). A size that is an exact multiple, such as 9 with num 3,
        // also gets a final empty chunk. A list no longer than num is returned as the single chunk
        // itself, and num 0 with a larger list throws ArithmeticException. Chunks are subList
        // views backed by target, so changing target's size afterwards invalidates them.
        List<List<T>> listArr = new ArrayList<>(10);
        //获取被拆分的数组个数
        if (target.size() > num) {
            //计算拆分后list数量
            int number = target.size() / num;
            // offset tracks where the last full chunk ended so the remainder chunk starts there.
            int offset = 0;
            for (int i = 1; i <= number; i++) {
                List<T> subList = target.subList(num * (i - 1), num * (i));
                offset += num;
                listArr.add(subList);
            }
            List<T> subList = target.subList(offset, target.size());
            listArr.add(subList);
        } else {
            listArr.add(target);
        }
        return listArr;
    }

    /**
     * When fewer bills succeeded than were sent, each bill missing from the success ids is removed
     * from targetBillObjs and all its entries get the operation prefix plus that bill's error, or
     * the overall message when it has none. The prefix is empty for operations other than save,
     * submit and audit.
     */
    public static void setErrlog(OperationResult saveResult, List<DynamicObject> targetBillObjs,
                                 Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, String opStr) {
        String info = "";
        if ("save".equals(opStr)) {
            info = ResManager.loadKDString("保存领料单失败：", "StockBackFlushUtils_15", "scmc-mm-mdc", new Object[0]);
        } else if ("submit".equals(opStr)) {
            info = ResManager.loadKDString("提交领料单失败：", "StockBackFlushUtils_16", "scmc-mm-mdc", new Object[0]);
        } else if ("audit".equals(opStr)) {
            info = ResManager.loadKDString("审核领料单失败：", "StockBackFlushUtils_17", "scmc-mm-mdc", new Object[0]);
        }
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
        // Comparing counts first skips the per-bill lookup when every bill succeeded.
        if (successPkIds.size() < targetBillObjs.size()) {
            Map<Object, String> mesMap = getMesMap(saveResult);
            for (DynamicObject targetBillObj : targetBillObjs) {
                if (!successPkIds.contains(targetBillObj.getPkValue())) {
                    failed.add(targetBillObj);

                    //操作失败的单据记录错误信息
                    DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
                    String mes = mesMap.get(targetBillObj.getPkValue());
                    if (null == mes) {
                        mes = saveResult.getMessage();
                    }
                    for (DynamicObject entry : tbillEntrys) {
                        setErr(entry, res, stockBFMap, info + mes);
                    }
                }
            }
        }
        targetBillObjs.removeAll(failed);
    }

    /**
     * Single-bill form of setErrlog: it records errors for a failed operation but removes nothing,
     * and only save gets a prefix.
     */
    public static void setSaveErrlog(OperationResult saveResult, DynamicObject targetBillObj,
                                     Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, String opStr) {
        String info = "";
        if ("save".equals(opStr)) {
            info = ResManager.loadKDString("保存领料单失败：", "StockBackFlushUtils_15", "scmc-mm-mdc", new Object[0]);
        }

        if (!saveResult.isSuccess()) {
            Map<Object, String> mesMap = getMesMap(saveResult);
            //操作失败的单据记录错误信息
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            String mes = mesMap.get(targetBillObj.getPkValue());
            if (null == mes) {
                mes = saveResult.getMessage();
            }
            for (DynamicObject entry : tbillEntrys) {
                setErr(entry, res, stockBFMap, info + mes);
            }
        }
    }

    /**
     * @Description 处理删除单据信息
     * @param saveSuccessPkIds
     * @param submitResult
     * @param targetName
     * @return void
     */
    public static void deleteRes(List<Object> saveSuccessPkIds, OperationResult submitResult, String targetName) {
        // Bills that saved but did not submit are deleted through delFaildResult. The caller's
        // saveSuccessPkIds list is changed in place and afterwards holds only those ids.
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        saveSuccessPkIds.removeAll(submitSuccessPkIds);
        if (!saveSuccessPkIds.isEmpty()) {
            delFaildResult(saveSuccessPkIds, targetName);
        }
    }

    /*
     * @Description 处理删除单据信息
     * @param saveResult
     * @param submitResult
     * @param targetName
     * @return void
     */
    public static void deleteRes(OperationResult saveResult, OperationResult submitResult, String targetName) {
        // Same as the list form, except that the saved ids are taken from the save result.
        List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        saveSuccessPkIds.removeAll(submitSuccessPkIds);
        if (!saveSuccessPkIds.isEmpty()) {
            delFaildResult(saveSuccessPkIds, targetName);
        }
    }

    /**
     * Maps each failing primary key to the overall message followed by that error's own message;
     * when one key has several errors, the last one replaces the earlier ones.
     */
    public static Map<Object, String> getMesMap(OperationResult optResult) {
        List<IOperateInfo> allErrorOrValidateInfo = optResult.getAllErrorOrValidateInfo();
        String message = optResult.getMessage();
        Map<Object, String> mesMap = new HashMap<>(allErrorOrValidateInfo.size());
        for (IOperateInfo errInfo : allErrorOrValidateInfo) {
            mesMap.put(errInfo.getPkValue(), message + errInfo.getMessage());
        }
        return mesMap;
    }

    /**
     * @param: successPkIds 单据ID
     * @param: targetName 目标单据标识
     * @Description: 删除失败结果数据
     * <p>
     * 删除失败领料单
     */
    private static String delFaildResult(List<Object> successPkIds, String targetName) {
        // Loads the bills' status. If every bill has status C, it returns "success" without
        // deleting anything; otherwise all loaded bills, including those with status C, go on to
        // be reversed and deleted. For example statuses C, C and A send all three on.
        List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
        List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
        DynamicObject[] loads = BusinessDataServiceHelper.load(targetName, "billstatus", new QFilter[]{new QFilter("id", "in", successPkIds)});
        for (DynamicObject load : loads) {
            purinBillDymList.add(load);
            if (!"C".equals(load.getString("billstatus"))) {
                auditPkIds.add(load.getPkValue());
            }
        }
        if (auditPkIds.isEmpty()) {
            return "success";
        }
        return delFaildResultDym(purinBillDymList, targetName);
    }

    /*
     * @Description 按单据状态分组后删除
     * @param purinBillDymList
     * @param targetName
     * @return java.lang.String
     */
    private static String delFaildResultDym(List<DynamicObject> purinBillDymList, String targetName) {
        //已审核的反审核、已提交的撤销，其余直接删除
        Set<Object> auditPkIds = new HashSet<>(purinBillDymList.size());
        Set<Object> submitPkIds = new HashSet<>(purinBillDymList.size());
        Set<Object> delPkIds = new HashSet<>(purinBillDymList.size());
        // Status C goes to unaudit, B to unsubmit and any other status straight to delete.
        for (DynamicObject purinBillDym : purinBillDymList) {
            if ("C".equals(purinBillDym.getString("billstatus"))) {
                auditPkIds.add(purinBillDym.getPkValue());
            } else {
                if ("B".equals(purinBillDym.getString("billstatus"))) {
                    submitPkIds.add(purinBillDym.getPkValue());
                } else {
                    delPkIds.add(purinBillDym.getPkValue());
                }
            }
        }
        return delFaildResultUnAudit(submitPkIds, auditPkIds, delPkIds, targetName);
    }

    /*
     * @Description 反审核、撤销后删除单据
     * @param submitPkIds
     * @param auditPkIds
     * @param delPkIds
     * @param targetName
     * @return java.lang.String
     */
    private static String delFaildResultUnAudit(Set<Object> submitPkIds, Set<Object> auditPkIds, Set<Object> delPkIds, String targetName) {
        // Runs unaudit, then unsubmit, then delete, adding each reversed group to the delete set.
        // It stops at the first failing step and returns that step's message, so later steps are
        // not run and earlier ones are not undone. An empty string means all steps succeeded.
        OperateOption option = StockBackFlushUtils.getOperateOption();
        if (!auditPkIds.isEmpty()) {
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName, auditPkIds.toArray(),
                    option);
            if (!unAuditResult.isSuccess()) {
                logger.error("unaudit倒冲领料单失败：" + Arrays.toString(auditPkIds.toArray()) + getErrDetail(unAuditResult));
                return ResManager.loadKDString("反审核倒冲领料单失败。", "StockBackFlushUtils_18", "scmc-mm-mdc",
                        new Object[0]);
            }
            delPkIds.addAll(auditPkIds);
        }
        if (!submitPkIds.isEmpty()) {
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", targetName,
                    submitPkIds.toArray(), option);
            if (!unSubmitResult.isSuccess()) {
                logger.error("unsubmit倒冲领料单失败：" + Arrays.toString(submitPkIds.toArray()) + getErrDetail(unSubmitResult));
                return ResManager.loadKDString("撤销倒冲领料单失败。", "StockBackFlushUtils_19", "scmc-mm-mdc",
                        new Object[0]);
            }
            delPkIds.addAll(submitPkIds);
        }
        OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName, delPkIds.toArray(), option);
        if (!delResult.isSuccess()) {
            logger.error("delete倒冲领料单失败：" + Arrays.toString(delPkIds.toArray()) + getErrDetail(delResult));
            return ResManager.loadKDString("删除倒冲领料单失败。", "StockBackFlushUtils_20", "scmc-mm-mdc",
                    new Object[0]);

        }
        return "";
    }

    /**
     * @param: optResult
     * @Description: 获取执行结果
     */
    public static String getErrDetail(OperationResult optResult) {
        // Joins the overall message and every error or validation message, removing each literal
        // "()" and "</br>"; for example "保存失败()</br>" becomes "保存失败". A null overall message is
        // skipped.
        StringBuilder errDetail = new StringBuilder();
        String message = optResult.getMessage();
        if (message != null) {
            errDetail.append(message.replaceAll("\\(\\)", "").replaceAll("</br>", ""));
        }
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
        }
        return errDetail.toString();
    }

    /**
     * @param: targetBillObjs 目标单据
     * @Description: 初始化记账日期
     */
    public static void initBookDate(List<DynamicObject> targetBillObjs) {
        // Clears bookdate on each bill and then has CloseDateHelper initialise it using the bill's
        // entity name.
        for (DynamicObject targetBillObj : targetBillObjs) {
            targetBillObj.set("bookdate", null);
            CloseDateHelper.initBookDate(targetBillObj.getDataEntityType().getName(), targetBillObj);
        }
    }

    /**
     * @param: invscheme 收发存方案信息
     * @Description: 获取收发方向
     */
    public static Object getBizDirection(DynamicObject invscheme) {
        // The scheme must have a transceiver type; its bizdirection is read from the cached
        // bd_transceivertype record.
        DynamicObject transceiver = invscheme.getDynamicObject("transceivertype");
        DynamicObject transceivertype = BusinessDataServiceHelper.loadSingleFromCache(transceiver.getPkValue(), "bd_transceivertype", "id,bizdirection");
        return transceivertype.getString("bizdirection");
    }

    /**
     * @param: reportDym 工序汇报/工序转移单来源
     * @param: sourcebill 单据来源
     * @param: stockDym 生产倒冲平台分录
     * @Description: 扩展工序过滤字段
     */
    public static boolean sfcFilter(DynamicObject reportDym, String sourcebill, DynamicObject stockDym) {
        // For process reports, transfers and technology sources, the source row passes only when
        // its process sequence and operation number, joined as one string, equal the stock
        // entry's; for example "1" and "0010" on both sides give "10010" and pass. Every other
        // source code passes.
        boolean isreport = true;
        if ("C".equals(sourcebill)) {
            String processseq2 = reportDym.getString("sumentry.processseq");
            String oprno2 = reportDym.getString("sumentry.oprno");
            String reportKey = processseq2 + oprno2;
            String processseq = stockDym.getString("processseq");
            String oprno = stockDym.getString("oprno");
            String key = processseq + oprno;
            if (!key.equals(reportKey)) {
                isreport = false;
            }
        }
        else if ("D".equals(sourcebill)) {
            String processseq2 = reportDym.getString("outentryentity.outprocessid.oprparent");
            String oprno2 = reportDym.getString("outentryentity.outprocessid.oprno");
            String reportKey = processseq2 + oprno2;
            String processseq = stockDym.getString("processseq");
            String oprno = stockDym.getString("oprno");
            String key = processseq + oprno;
            if (!key.equals(reportKey)) {
                isreport = false;
            }
        }
        else if ("F".equals(sourcebill)) {
            String processseq2 = reportDym.getString("oprentryentity.oprparent");
            String oprno2 = reportDym.getString("oprentryentity.oprno");
            String reportKey = processseq2 + oprno2;
            String processseq = stockDym.getString("processseq");
            String oprno = stockDym.getString("oprno");
            String key = processseq + oprno;
            if (!key.equals(reportKey)) {
                isreport = false;
            }
        }
        return isreport;
    }

    private static String getInvrealbalanceSelects() {
        return "id" + ",baseqty,qty,";
    }

    private static Map<String, String> getInvrealFieldMap() {
        Map<String, String> invMap = new HashMap<>(16);
        invMap.put("", "");
        return invMap;
    }

    /**
     * Matches balance rows where any one of baseqty, qty or qty2nd is non-zero, so a row with all
     * three at zero is excluded.
     */
    private static QFilter addInvAccNotZeroFilter() {
        QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
        qtyFilter.or(new QFilter("qty", "<>", 0));
        qtyFilter.or(new QFilter("qty2nd", "<>", 0));
        return qtyFilter;
    }

    /*
     * @Description 根据分录ID筛选订单信息
     * @param entry
     * @param eset
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private static Map<String, Object> getProOrderInfo(DynamicObject entry, List<Map<String, Object>> eset) {
        // Returns the first failure map that holds the entry's id as a key, or an empty map when
        // none does, so callers only need to test containsKey on the result.
        Map<String, Object> errorMap = new HashMap<>(8);
        String entryid = entry.getPkValue().toString();
        for (Map<String, Object> tmMap : eset) {
            if (tmMap.containsKey(entryid)) {
                errorMap = tmMap;
                break;
            }
        }
        return errorMap;
    }

}
