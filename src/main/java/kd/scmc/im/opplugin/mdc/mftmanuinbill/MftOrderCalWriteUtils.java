/*
 * Writes quantities and work times from production inbound bill lines back onto the lines of their
 * production orders, mostly by changing loaded order objects in memory. calManuInBillInfo picks
 * the path by operation key: save-type keys add the line quantity to the order line's stock
 * quantity, and audit-type keys add it to a quality-status bucket, recompute the task status and
 * update linked process-route entries. Audit, unaudit and cancel then recompute end and start work
 * times for every order in the map. Those times come from one query, reduced to the latest
 * business time per "orderId@@lineId" key. The caller supplies split with a numeric quantity at
 * index 3 and must save the orders itself, for instance through saveManuInBill.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 生产实际入库单  生产资源信息回写
 */
public class MftOrderCalWriteUtils {

    /**
     * Shared logger, used to trace quantities and times before and after each write-back.
     */
    private static final Log logger = LogFactory.getLog(MftOrderCalWriteUtils.class);

    /**
     * Maps an order entity to the inbound bill entity whose audited lines give the order lines'
     * end work times; get returns null for any order entity not listed.
     */
    public static final Map<String, String> entityName = new HashMap<>(16);

    static {
        // Both pom_mftorder and prop_mftorder read their end times from the same inbound bill
        // entity.
        entityName.put("pom_mftorder", "im_mdc_mftmanuinbill");
        entityName.put("om_mftorder", "im_mdc_omcmplinbill");
        entityName.put("prop_mftorder", "im_mdc_mftmanuinbill");
    }


    /**
     * 生产入库单具体更改数据逻辑
     *
     * @param mftOrderMap  生产工单
     * @param entryCol 进入此方法当前生产入库单行
     */
    public static void calManuInBillInfo(Map<String, DynamicObject> mftOrderMap, String[] split, DynamicObject entryCol, String operationKey,int flag,String productiondomain) {
        // mftOrderMap is keyed by order id as a string, so the map must already hold the order
        // named by this line's manubillid.
        String manubillid = entryCol.getString("manubillid");
        logger.info("operationKey--------" + operationKey);
        switch (operationKey) {
            case "Draft":
            case "Save":
            case "Delete":
                // Draft, Save and Delete only move stock quantity; whether it rises or falls
                // depends on the sign of split[3], because the code only adds.
                SaveAndDelete(entryCol, mftOrderMap.get(manubillid), split, flag);
                break;
            case "Audit":
            case "UnAudit":
                // Audit and UnAudit move the quality bucket and task status; as with stock
                // quantity, the direction comes from the sign of split[3].
                AuditAndUn(entryCol, mftOrderMap.get(manubillid), split, flag,productiondomain);
                // Recomputes work times for all orders in the map, not only this line's order, so
                // each call runs the end-time query again; every map key must parse as a long.
                MftOrderCalWriteUtils.setMftWorkTimes(mftOrderMap.values().toArray(new DynamicObject[0]),
                        mftOrderMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet()), GetEntityNameHelper.getOrderEntityName(productiondomain));
                break;
            case "Cancel":
                // Except in production domain E, Cancel also moves stock quantity before the
                // quality buckets; in domain E it only touches the buckets.
                if (!"E".equalsIgnoreCase(productiondomain)){
                    SaveAndDelete(entryCol, mftOrderMap.get(manubillid), split, flag);
                }
                AuditAndUn(entryCol, mftOrderMap.get(manubillid), split, flag,productiondomain);
                MftOrderCalWriteUtils.setMftWorkTimes(mftOrderMap.values().toArray(new DynamicObject[0]),
                        mftOrderMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet()), GetEntityNameHelper.getOrderEntityName(productiondomain));
                break;
            // Other operation keys leave the orders unchanged.
            default:
                break;
        }
    }

    /**
     * Loads the orders with the fields from mftOrderSelected, recomputes their work times and
     * saves them, so unlike calManuInBillInfo this entry point persists its own changes.
     */
    public static void updateMftEndworktime(Set<Long> mftIdList, String entity) {
        logger.info("updateMftEndworktime---------start----");
        // A null or empty id set does nothing: no load, no save.
        if (CollectionUtils.isNotEmpty(mftIdList)) {
            QFilter qf = new QFilter("id", "in", mftIdList);

            DynamicObject[] manuobjlist = BusinessDataServiceHelper.load(entity, mftOrderSelected(),
                    new QFilter[]{qf});

            setMftWorkTimes(manuobjlist, mftIdList, entity);

            // Skips the save when none of the requested ids loaded.
            if (manuobjlist.length > 0) {
                logger.info("updateMftEndworktime---------save----");
                SaveServiceHelper.save(manuobjlist);
            }
        }
    }

    /**
     * Gathers every line id of every order first, so end times for all of them come from one query
     * instead of one query per line.
     */
    private static void setMftWorkTimes(DynamicObject[] mftOrders, Set<Long> mftIdList, String entity) {
        // Returns before querying when there are no order ids, leaving the lines' times as they
        // were.
        if (CollectionUtils.isEmpty(mftIdList)) {
            return;
        }
        Set<Long> orderentryids = new HashSet<>(16);
        Set<Long> orderentryidSet = new HashSet<>(16);
        for (DynamicObject mftorder : mftOrders) {
            for (DynamicObject mEntry : mftorder.getDynamicObjectCollection("treeentryentity")) {
                orderentryidSet.add(mEntry.getLong("id"));
            }
        }
        // entity is the order entity; entityName turns it into the inbound bill entity that is
        // actually queried.
        Map<String, Date> endWorkTimedata = getEndWorkTimeData(orderentryidSet, mftIdList, entityName.get(entity));
        for (DynamicObject mftorder : mftOrders) {
            Object mId = mftorder.getPkValue();
            for (DynamicObject mEntry : mftorder.getDynamicObjectCollection("treeentryentity")) {
                // orderentryids collects the ids of lines whose start time was filled in this
                // pass.
                setStartWorkTimeNew(orderentryids, mEntry, mId, endWorkTimedata);
            }
        }
    }

    /**
     * Packs the line ids and fixed mode, entity and app values into a JSON payload and publishes
     * it to the "mftorder.setbookdate" event subscription instead of changing anything directly.
     */
    private static void setBeginBookDate(Set<Long> orderentryids, String entity) {
        Map<String, Object> calparam = new HashMap<String, Object>(20);
        calparam.put("orderentryids", orderentryids);
        calparam.put("modetype", "beginbookdate");
        calparam.put("pageEntity", entity);
        calparam.put("optype", "beginwork");
        calparam.put("appId", "im");
        String jsonString = JSON.toJSONString(calparam);
        //触发事件，分配
        EventServiceHelper.triggerEventSubscribe("mftorder.setbookdate", jsonString);

    }

    /**
     * Sets the start time only for lines in task status B, C or D that have none yet, and records
     * their ids; any other status clears the start time.
     */
    private static void setStartWorkTime(DynamicObject mEntry, Set<Long> orderentryids, Date biztime) {
        String taskstatus = mEntry.getString("taskstatus");
        if (StringUtils.equals("C", taskstatus) || StringUtils.equals("D", taskstatus)
                || StringUtils.equals("B", taskstatus)) {

            Date startWorkTime = mEntry.getDate("startworktime");
            if (null == startWorkTime) {
                mEntry.set("startworktime", biztime);
                orderentryids.add(mEntry.getLong("id"));
            }
        } else {
            mEntry.set("startworktime", null);
        }
    }

    /**
     * Per-line form of the end-time lookup: it asks for just the newest matching bill (sorted by
     * biztime descending, limit 1), writes its biztime to endworktime, or clears endworktime when
     * nothing matches, and returns the value it set.
     */
    public static Date setEndWorkTime(DynamicObject mEntry, Object mId, String entity) {
        Object entryId = mEntry.getPkValue();

        QFilter qf2 = new QFilter("billentry.manuentryid", "=", Long.parseLong(entryId.toString()));

        qf2.and(new QFilter("billentry.manubillid", "=", Long.valueOf(Long.parseLong(mId.toString()))));
        //单据状态
        qf2.and(new QFilter("billstatus", "=", "C"));
        //行当前有数量才进行找
        qf2.and(new QFilter("billentry.remainreturnqty", ">", 0));
        //单据未核销
        qf2.and(new QFilter("ischargeoff", "=", false));
        //单据未核销完成
        qf2.and(new QFilter("ischargeoffed", "=", false));

        // Only bill lines pointing to this order and line, on audited bills (status C) that are
        // not charged off and still have returnable quantity, count.
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id,biztime,billentry.manuentryid,billentry.manubillid", new QFilter[]{qf2}, "biztime desc", 1);
        if (!query.isEmpty() && query.size() > 0) {
            Date biztime = query.get(0).getDate("biztime");
            logger.info("setEndWorkTime----------" + biztime);
            mEntry.set("endworktime", biztime);
            return biztime;
        } else {
            logger.info("setEndWorkTime----------空---");
            mEntry.set("endworktime", null);
        }
        return null;
    }


    public static void setStartWorkTimeNew(Set<Long> orderentryids, DynamicObject mEntry, Object mId, Map<String, Date> endWorkTimedata) {
        Object entryId = mEntry.getPkValue();

        String keystr = mId + "@@" + entryId;

        if (endWorkTimedata.containsKey(keystr)) {
            Date biztime = endWorkTimedata.get(keystr);
            logger.info("setEndWorkTime----------" + biztime);
            mEntry.set("endworktime", biztime);
        } else {
            logger.info("setEndWorkTime----------空---");
            mEntry.set("endworktime", null);
        }

        // The end time is set before the start time, because the start time below copies it.
        String taskstatus = mEntry.getString("taskstatus");
        if (StringUtils.equals("C", taskstatus) || StringUtils.equals("D", taskstatus)
                || StringUtils.equals("B", taskstatus)) {

            Date startWorkTime = mEntry.getDate("startworktime");
            // An existing start time is kept; only a missing one is filled, so the start time is
            // set once and not moved by later bills.
            if (null == startWorkTime) {
                // If no bill matched, endworktime was just cleared, so the start time stays null
                // even though the line id is still recorded.
                mEntry.set("startworktime", mEntry.getDate("endworktime"));
                orderentryids.add(mEntry.getLong("id"));
            }
        } else {
            // Lines outside statuses B, C and D lose their start time.
            mEntry.set("startworktime", null);
        }
    }

    public static Map<String, Date> getEndWorkTimeData(Set<Long> mftentryidSet, Set<Long> mftidSet, String entity) {
        Map<String, Date> resultmap = new HashMap<>(16);

        // The two "in" filters are independent, so rows can pair an order with a line of another
        // order; their keys are simply never looked up by setStartWorkTimeNew.
        QFilter qf2 = new QFilter("billentry.manuentryid", "in", mftentryidSet);

        qf2.and(new QFilter("billentry.manubillid", "in", mftidSet));
        //单据状态
        qf2.and(new QFilter("billstatus", "=", "C"));

        //行当前有数量才进行找
        qf2.and(new QFilter("billentry.remainreturnqty", ">", 0));
        //单据未核销
        qf2.and(new QFilter("ischargeoff", "=", false));
        //单据未核销完成
        qf2.and(new QFilter("ischargeoffed", "=", false));

        // No sort or limit here, unlike setEndWorkTime, so the newest time is picked in the loop
        // below.
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id,biztime,billentry.manuentryid,billentry.manubillid", new QFilter[]{qf2}, null);
        if (!query.isEmpty() && query.size() > 0) {
            for (DynamicObject row : query) {
                Long manuentryid = row.getLong("billentry.manuentryid");
                Long manubillid = row.getLong("billentry.manubillid");

                Date biztime = row.getDate("biztime");
                String keystr = manubillid + "@@" + manuentryid;
                logger.info("setEndWorkTime----------" + biztime + "---keystr---" + keystr);
                //有重复的,比较取最大的时间
                if (resultmap.containsKey(keystr)) {
                    Date date = resultmap.get(keystr);
                    if (biztime.after(date)) {
                        resultmap.put(keystr, biztime);
                    }
                } else {
                    resultmap.put(keystr, biztime);
                }
            }
        }
        logger.info("setEndWorkTime-------resultMap---" + resultmap);
        return resultmap;
    }


    /**
     * 保存生产工单
     *
     * @param mftOrderMap 生产工单
     */
    public static void saveManuInBill(Map<String, DynamicObject> mftOrderMap) {
        //将value的工单转成集合
        List<DynamicObject> mftList = mftOrderMap.entrySet().stream().map(mft -> mft.getValue()).collect(Collectors.toList());
        //转成数组
        DynamicObject[] mftObjArr = mftList.stream().toArray(DynamicObject[]::new);
        //保存生产工单
        SaveServiceHelper.save(mftObjArr);
    }

    /**
     * 删除/不合格报废下游转出单 数量信息回写生产工单行
     */
    public static void setEntryStockqty(DynamicObject delmanuObj, DynamicObject entryObj) {
        // Takes this bill line's base quantity off the stock quantity of the matching order line;
        // other lines are untouched.
        Long entryId = entryObj.getLong("manuentryid");
        for (DynamicObject delEntry : delmanuObj.getDynamicObjectCollection("treeentryentity")) {
            // Long.equals only matches when the primary key value is itself a Long.
            if (entryId.equals(delEntry.getPkValue())) {
                BigDecimal subtract = delEntry.getBigDecimal("stockqty")
                        .subtract(entryObj.getBigDecimal("baseqty"));
                delEntry.set("stockqty", subtract);
            }
        }
    }


    /**
     * 回写生产工单行的入库数量
     *
     * @param entryCol 进入此方法当前生产入库单行
     * @param mftOrder 生产工单
     */
    public static void SaveAndDelete(DynamicObject entryCol, DynamicObject mftOrder, String[] split, int flag) {
        // Only pom_mftorder and prop_mftorder sources carry stock quantity here; om_mftorder lines
        // are skipped.
        if ("pom_mftorder".equals(entryCol.getString("mainbillentity")) || "prop_mftorder".equals(entryCol.getString("mainbillentity"))) {
            Long entryId = entryCol.getLong("manuentryid");
            for (DynamicObject manuEntryObj : mftOrder.getDynamicObjectCollection("treeentryentity")) {
                if (entryId.equals(manuEntryObj.getPkValue())) {
                    logger.info("生产工单:" + mftOrder.get("billno") + "下推入库数量前" + manuEntryObj.getBigDecimal("stockqty"));
                    // split[3] must parse as a BigDecimal; a value of -5 lowers a stock quantity
                    // of 20 to 15.
                    manuEntryObj.set("stockqty", manuEntryObj.getBigDecimal("stockqty").add(new BigDecimal(split[3])));
                    logger.info("生产工单:" + mftOrder.get("billno") + "下推入库数量后" + manuEntryObj.getBigDecimal("stockqty"));
                }
            }
        }
    }


    /**
     * 审核，反审核
     */
    public static void AuditAndUn(DynamicObject entryObj, DynamicObject manuObj, String[] split, int flag,String productiondomain) {
        // Process-route entity defaults to sfc_manftech; domain E switches it to prop_manftech.
        String manftechName = "sfc_manftech";
        Set<Long> oprentryids = new HashSet<>(16);
        // Only outside domain E are route entry ids gathered, so in domain E no route document is
        // loaded or saved.
        if (!"E".equalsIgnoreCase(productiondomain)){
            for (DynamicObject manuEntryObj : manuObj.getDynamicObjectCollection("treeentryentity")) {
                long oprentryid = manuEntryObj.getLong("oprentryid");
                // An order line with oprentryid 0 has no route entry to load.
                if (oprentryid != 0) {
                    oprentryids.add(oprentryid);
                }
            }
        }else {
            manftechName = "prop_manftech";
        }

        Map<Long, DynamicObject> oprentryentityid_sfcmanftecheEntrysMap = new HashMap<>(16);
        Set<DynamicObject> manfteches = new HashSet<>(16);
        // Loads the route documents that hold any of the collected entries and indexes all their
        // entries by id, so each order line can find its entry without another query.
        if (!oprentryids.isEmpty()) {
            String selects = "id,oprentryentity,oprentryentity.id,oprentryentity.entrustrinqty,oprentryentity.entrustfinqty,oprentryentity.entrustdinqty";
            QFilter[] qfs = {
                    new QFilter("oprentryentity.id", "in", oprentryids)
            };
            DynamicObject[] sfc_manfteches = BusinessDataServiceHelper.load(manftechName, selects, qfs);
            if (sfc_manfteches != null) {
                for (DynamicObject sfc_manftech : sfc_manfteches) {
                    DynamicObjectCollection oprentryentityColl = sfc_manftech.getDynamicObjectCollection("oprentryentity");
                    manfteches.add(sfc_manftech);
                    for (DynamicObject opEntry : oprentryentityColl) {
                        long opEntryId = opEntry.getLong("id");
                        oprentryentityid_sfcmanftecheEntrysMap.put(opEntryId, opEntry);
                    }
                }
            }
        }

        Long entryId = entryObj.getLong("manuentryid");
        for (DynamicObject manuEntryObj : manuObj.getDynamicObjectCollection("treeentryentity")) {
            if (entryId.equals(manuEntryObj.getPkValue())) {
                Long oprentryid = 0L;
                // Only domain A ties the order line to its route entry; other domains look up key
                // 0, so their route quantities are left alone.
                if ("A".equalsIgnoreCase(productiondomain)) {
                    oprentryid = manuEntryObj.getLong("oprentryid");
                }
                DynamicObject opEntry = oprentryentityid_sfcmanftecheEntrysMap.get(oprentryid);
                BigDecimal qtynumber = new BigDecimal(split[3]);
                // Status A (qualified), B (unqualified) and D (scrap) also move the matching route
                // quantity; C (awaiting inspection) has no route counterpart.
                switch (entryObj.getString("qualitystatus")) {
                    case "A":
                        /*合格品*/
                        manuEntryObj.set("quainwaqty", manuEntryObj.getBigDecimal("quainwaqty").add(qtynumber));
                        if (opEntry != null) {
                            opEntry.set("entrustrinqty", opEntry.getBigDecimal("entrustrinqty").add(qtynumber));
                        }
                        break;
                    case "B":
                        /*不合格品*/
                        manuEntryObj.set("unquainwaqty", manuEntryObj.getBigDecimal("unquainwaqty").add(qtynumber));
                        if (opEntry != null) {
                            opEntry.set("entrustfinqty", opEntry.getBigDecimal("entrustfinqty").add(qtynumber));
                        }
                        break;
                    case "C":
                        /*待检品*/
                        manuEntryObj.set("waitcheckqty", manuEntryObj.getBigDecimal("waitcheckqty").add(qtynumber));
                        break;
                    case "D":
                        /*报废品*/
                        manuEntryObj.set("scrinwaqty", manuEntryObj.getBigDecimal("scrinwaqty").add(qtynumber));
                        if (opEntry != null) {
                            opEntry.set("entrustdinqty", opEntry.getBigDecimal("entrustdinqty").add(qtynumber));
                        }
                        break;
                    default:
                        break;
                }
                logger.info("生产工单:billno" + manuObj.get("billno"));
                logger.info("生产工单:合格品入库数量" + manuEntryObj.getBigDecimal("quainwaqty"));
                logger.info("生产工单:不合格品入库数量" + manuEntryObj.getBigDecimal("unquainwaqty"));
                logger.info("生产工单:待检品数量" + manuEntryObj.getBigDecimal("waitcheckqty"));
                logger.info("生产工单:报废数量" + manuEntryObj.getBigDecimal("scrinwaqty"));
                logger.info("生产工单:inwarmin" + manuEntryObj.getBigDecimal("inwarmin"));
                logger.info("生产工单当前状态:" + manuEntryObj.getString("taskstatus"));
                // The task status is judged on the sum of all four buckets, not on this bill's
                // quantity alone.
                BigDecimal qty = manuEntryObj.getBigDecimal("quainwaqty").add(manuEntryObj.getBigDecimal("unquainwaqty"))
                        .add(manuEntryObj.getBigDecimal("waitcheckqty")).add(manuEntryObj.getBigDecimal("scrinwaqty"));
                logger.info("生产工单:qty" + qty + " - iscontrolqty:" + manuEntryObj.getBoolean("iscontrolqty"));
                // With quantity control, the threshold is inwarmin: with inwarmin 100, a sum of
                // 100 gives C, a sum of 0 gives B and a sum of 40 gives D.
                if (manuEntryObj.getBoolean("iscontrolqty")) {
                    // This check comes before the zero check, so with inwarmin 0 a sum of 0 gives
                    // C, not B.
                    if (qty.compareTo(manuEntryObj.getBigDecimal("inwarmin")) >= 0) {
                        //判断完工
                        manuEntryObj.set("taskstatus", "C");
                    } else if (BigDecimal.ZERO.compareTo(qty) >= 0) {
                        //判断未下达
                        manuEntryObj.set("taskstatus", "B");
                    } else {
                        //判断未完成
                        manuEntryObj.set("taskstatus", "D");
                    }
                } else {
                    // Without quantity control the line is judged against baseqty: with baseqty
                    // 50, a sum of 50 gives C and a sum of 30 gives D.
                    if (qty.compareTo(manuEntryObj.getBigDecimal("baseqty")) >= 0) {
                        //判断完工
                        manuEntryObj.set("taskstatus", "C");
                    } else {
                        //判断未完成
                        manuEntryObj.set("taskstatus", "D");
                    }
                    // Runs after the completion check, so a sum of 0 or less always ends in B,
                    // even when baseqty is 0 and C was just set.
                    if (BigDecimal.ZERO.compareTo(qty) >= 0) {
                        //判断未下达
                        manuEntryObj.set("taskstatus", "B");
                    }

                }
            }
        }
        // Saves only the route documents; the changed order is left for the caller to save.
        if (!manfteches.isEmpty()) {
            logger.info("---MftOrderCalWriteUtils.AuditAndUn---320 manfteches.size:" + manfteches.size());
            SaveServiceHelper.save(manfteches.toArray(new DynamicObject[manfteches.size()]));
        }
    }


    /**
     * Field list for loading orders in updateMftEndworktime; it covers the line fields that the
     * work-time recompute and the status rules read and write.
     */
    public static String mftOrderSelected() {
        StringBuilder sql = new StringBuilder();
        sql.append("billno, id,transactiontype,");
        sql.append("treeentryentity.quainwaqty , treeentryentity.unquainwaqty,treeentryentity.waitcheckqty,treeentryentity.scrinwaqty, ");
        sql.append("treeentryentity.inwarmin , treeentryentity.inwarmin,treeentryentity.taskstatus,treeentryentity.stockqty,treeentryentity.baseqty ,");
        sql.append("treeentryentity.seq , treeentryentity.endworktime ,treeentryentity.iscontrolqty,treeentryentity.pid,");
        sql.append("treeentryentity.transmittime , treeentryentity.startworktime,treeentryentity.endworktime,treeentryentity.oprentryid");
        return sql.toString();
    }

    /**
     * Inbound bill header and entry fields that the write-back reads: source order and line ids,
     * quantities, source entity names and the production domain.
     */
    public static String selectManuColumn() {
        StringBuilder sql = new StringBuilder();
        sql.append("id,invscheme,productiondomain,");
        sql.append("billentry.manubillid,billentry.manuentryid,billentry.baseqty,");
        sql.append("billentry.qty,billentry.mainbillentity,billentry.srcbillentity,");
        sql.append("billentry.mainbillentryid");
        return sql.toString();
    }

}
