/*
 * Checks the entries of each bill being validated against the order entries and stock-list entries
 * they reference, adding a row-numbered error message to the bill for each entry that fails.
 * validate walks every entry once to group its order entry id and source entry id by the entry's
 * mainbillentity value. It then loads order rows from three order entities into one map keyed by
 * order entry id. On the "audit" key, checkAudit also loads the matching stock-list rows and
 * checks order status, stock-list status and quantities. On "unaudit", checkPomMftOrder checks
 * order bill and plan status.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产领料出库单校验：审核时校验分录对应的生产工单状态、用料清单状态及退料数量；
 * 反审核时校验分录对应的生产工单状态及计划状态。
 */
public class MFTReqOutBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The trace span is closed by try-with-resources once every query and check for this batch
        // has run.
        try (TraceSpan traceSpan = Tracer.create("MFTReqOutBillValidator", "validate")) {
            // The operation key picks the check set in the switch below; any key other than
            // "audit" or "unaudit" adds no errors.
            String operate = this.getOperateKey();
            //生产工单分录id
            Set<Long> manuEntryId = new HashSet<>(16);
            // Each entity type gets its own pair of sets, so that each query below only asks its
            // own entity for ids that came from matching entries.
            Set<Long> mroManuEntryId = new HashSet<>(16);
            Set<Long> propManuEntryId = new HashSet<>(16);
            Set<Long> mainBillEntryId = new HashSet<>(16);
            Set<Long> mroMainBillEntryId = new HashSet<>(16);
            Set<Long> propMainBillEntryId = new HashSet<>(16);
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject obj = this.dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    // Entries with no source entry id are skipped unless flagged isadd. Entries
                    // whose mainbillentity matches none of the three values are also skipped, so
                    // their orders are never queried and later lookups find nothing.
                    if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            manuEntryId.add(entryObj.getLong("manuentryid"));
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            mroManuEntryId.add(entryObj.getLong("manuentryid"));
                        } else if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            propMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            propManuEntryId.add(entryObj.getLong("manuentryid"));
                        }
                    }
                }
            }
            // All results share one map keyed by order entry id string, and putAll lets a later
            // query overwrite an earlier row with the same key.
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, "pom_mftorder");
            mftOrder.putAll(getMftOrder(mroManuEntryId, "pom_mroorder"));
            mftOrder.putAll(getMftOrder(propManuEntryId, "prop_mftorder"));
            // 校验生产单的流程生产订单
            mftOrder.putAll(getMftOrder(manuEntryId, "prop_mftorder"));
            switch (operate) {
                case "audit":
                    checkAudit(mainBillEntryId, mroMainBillEntryId, propMainBillEntryId, mftOrder);
                    break;
                case "unaudit":
                    checkPomMftOrder(mftOrder);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Errors are checked in a fixed order for each entry: missing order id, order absent, order
     * not in status "C", transceiver type absent, empty source entity, then stock-list status and
     * quantity. A failed earlier check stops the later checks for that entry.
     */
    private void checkAudit(Set<Long> mainBillEntryId, Set<Long> mroMainBillEntryId, Set<Long> propMainBillEntryId, Map<String, Map<String, String>> mftOrder) {
        //获取用料单内容
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(propMainBillEntryId, "prop_mftstock"));
        // 按生产用料清单分录id查询流程用料清单
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "prop_mftstock"));
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                if (0L == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单为空，请检查数据的正确性。", "MFTReqOutBillValidator_14", "scmc-mm-mdc"), j + 1));
                } else {
                    // The lookup uses the string form of manuentryid, matching the
                    // treeentryentity.id string key that getMftOrder writes.
                    Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                    if (manuObj == null) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单不存在，审核失败。", "MFTReqOutBillValidator_15", "scmc-mm-mdc"), j + 1));
                        continue;
                    }
                    //生产订单非审核，则提示审核失败
                    if (!"C".equals(manuObj.get("billstatus"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单非审核状态，审核失败。", "MFTReqOutBillValidator_16", "scmc-mm-mdc"), j + 1));
                        continue;
                    }
                    // If the bill's inventory scheme has no transceiver type, the entry is passed
                    // over without an error and without the stock checks. Otherwise the type is
                    // reloaded from cache by primary key and entity name before its fields are
                    // read.
                    DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                    if (transObj != null) {
                        transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                    } else {
                        continue;
                    }
                    if (null != entryObj.getString("mainbillentity") && !"".equals(entryObj.getString("mainbillentity"))) {
                        // An entry whose source stock row was not found gets no stock check and no
                        // error.
                        Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
                        //用料单不为空时，先判断流程用料清单是否审核，再判断数量
                        if (null != stockObj) {
                            //流程用料清单需为已审核状态
                            if (propMainBillEntryId.contains(Long.parseLong(entryObj.getString("mainbillentryid")))) {
                                if (!"C".equals(stockObj.get("billstatus"))) {
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("对应的流程用料清单未审核，审核失败。", "MFTReqOutBillValidator_25", "scmc-mm-mdc")));
                                    continue;
                                }
                            }
                            BigDecimal actQty = (BigDecimal) stockObj.get("stockentry.actissueqty");// 实发数量
                            BigDecimal rejQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");// 退料数量
                            BigDecimal feedQty = (BigDecimal) stockObj.get("stockentry.feedingqty");// 已补料数
                            // Since bizdirection must equal "1" in the same test, the first group
                            // always holds when the rest do. In effect the error fires when the
                            // row cannot go negative, bizdirection is "1", transceiver is "0", and
                            // baseqty + rejectedqty − feedingqty exceeds actissueqty. Example:
                            // baseqty 5, rejected 3, fed 2, issued 5 gives 6 > 5, an error. With
                            // baseqty 4 the total is 5, which passes.
                            if ((!"B".equals(stockObj.get("stockentry.overissuecontrl"))
                                    || !"0".equals(transObj.getString("bizdirection"))
                                    || !"1".equals(transObj.getString("transceiver")))
                                    && Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))
                                    && "1".equals(transObj.getString("bizdirection"))
                                    && "0".equals(transObj.getString("transceiver")) && entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty).compareTo(actQty) > 0) {
                                // The message shows baseqty, the fed quantity and the issued
                                // quantity with trailing zeros stripped; the rejected quantity is
                                // not shown.
                                this.addErrorMessage(this.dataEntities[i], String.format(
                                        ResManager.loadKDString("第%1$s行分录退料数量“%2$s”减去组件清单补料数量“%3$s”超过组件清单实发数量“%4$s”，审核失败。",
                                                "MFTReqOutBillValidator_19", "scmc-mm-mdc"),
                                        j + 1, entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(), feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString()));
                            }

                        }
                    } else {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录来源单据为空，请检查数据的正确性。", "MFTReqOutBillValidator_18", "scmc-mm-mdc"), j + 1));
                    }
                }
            }
        }
    }

    /**
     * For each entry, only the first failing condition is reported: empty order id, order row
     * absent, bill status not "C", then plan status not "C". Entries are not filtered by
     * mainbillentity here.
     */
    private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {
        //反审核时校验生产工单的单据状态及计划状态
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                if (0L == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单为空，请检查数据的正确性。", "MFTReqOutBillValidator_20", "scmc-mm-mdc"), j + 1));
                } else {
                    Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                    if (manuObj == null) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单不存在，审核失败。", "MFTReqOutBillValidator_15", "scmc-mm-mdc"), j + 1));
                    } else if (!"C".equals(manuObj.get("billstatus"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s行分录生产工单非审核状态，审核失败。", "MFTReqOutBillValidator_21", "scmc-mm-mdc"), j + 1));
                    } else if (!StringUtils.equals("C", manuObj.get("planstatus"))) {
                        // The bill type name comes from BillTypeEnum using this validator's entity
                        // key and is shown twice. The order's bill number and entry seq identify
                        // the failing row.
                        String format = String.format(ResManager.loadKDString("%1$s对应的生产工单%2$s第%3$s行的计划状态不为下达，%4$s反审核失败。", "MFTReqOutBillValidator_22", "scmc-mm-mdc"),
                                BillTypeEnum.getValue(this.entityKey), manuObj.get("billno"), manuObj.get("seq"), BillTypeEnum.getValue(this.entityKey));
                        this.addErrorMessage(this.dataEntities[i], format);
                    }
                }
            }
        }
    }

    /**
     * 获取生产工单信息，按生产工单分录id分组
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
        // Returns one small map per order entry row found in the given entity, keyed by that
        // entry's id as a string.
        String algoKey = "queryMftOrder";
        // Many fields are selected, but only id, billno, billstatus, the entry id, bizstatus,
        // planstatus and seq are copied into the result.
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin," +
                "treeentryentity.quainwaqty,treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus";
        Map<String, Map<String, String>> map = new HashMap<>(256);
        // Rows are filtered by entry id, so one row per matching order entry comes back, each
        // carrying its order's header fields.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        // The DataSet is closed by try-with-resources after it has been read to the end.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> order = new HashMap<>(16);
                order.put("id", row.getString("id"));
                order.put("billno", row.getString("billno"));
                order.put("billstatus", row.getString("billstatus"));
                order.put("treeentryentity.id", row.getString("treeentryentity.id"));
                order.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                order.put("planstatus", row.getString("treeentryentity.planstatus"));
                order.put("seq", row.getString("treeentryentity.seq"));
                // If two rows share an entry id, the one read last is kept.
                map.put(row.getString("treeentryentity.id"), order);
            }
        }
        return map;
    }
}
