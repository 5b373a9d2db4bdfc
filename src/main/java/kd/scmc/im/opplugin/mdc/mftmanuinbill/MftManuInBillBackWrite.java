/*
 * A write-back plugin that gathers changed production-in or return entry rows while a conversion
 * rule runs, and then recalculates and saves the linked manufacturing orders once the source bill
 * is saved. afterCommitAmount runs for each row. It fills four collections kept per key of target
 * entity, source entity and operation: the entry ids already seen, the order ids, the order entry
 * ids, and a map from an "@@@"-joined key to the entry row. afterSaveSourceBill rebuilds the same
 * key and touches the order entry rows. Unless the source is itself an order, it then loads the
 * orders, hands each collected entry to MftOrderCalWriteUtils and saves the orders. orderName is
 * also instance state, and it selects which order entity and tables are used.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MftManuInBillBackWrite extends AbstractWriteBackPlugIn {
    private static final Log logger = LogFactory.getLog(MftManuInBillBackWrite.class);
    // 单据类型
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";

    /**
     * Overwritten with the rule's target entity in afterCommitAmount, and reused by
     * afterSaveSourceBill to rebuild the same map key, so afterCommitAmount must run first for the
     * key to match.
     */
    private String targetName ="im_mdc_mftmanuinbill";
    /**
     * The set for the current map key. An entry id found here has already put its row into
     * entryCol, so later write-back values for that entry are not stored again.
     */
    private Set<Long> repEntryId = new HashSet<Long>();// 一个行号 只去第一个 其余的行号一致就直接continue;
    /**
     * Per-key stores. The four plain fields above and below are re-pointed at the entries for the
     * current key on each event, so separate rules and operations keep separate state.
     */
    private Map<String, Set<Long>> repEntryIdMap = new HashMap<String, Set<Long>>();
    private Set<Long> manuIdList = new HashSet<Long>();
    private Map<String, Set<Long>> manuIdListMap = new HashMap<String, Set<Long>>();
    private Set<Long> manuEntryIdList = new HashSet<Long>();// 生产订单的内码
    private Map<String, Set<Long>> manuEntryIdListMap = new HashMap<String, Set<Long>>();
    private Map<String, DynamicObject> entryCol = new HashMap<String, DynamicObject>();
    private Map<String, Map<String, DynamicObject>> entryColMap = new HashMap<String, Map<String, DynamicObject>>();
    /**
     * Empty until resolved from a production domain or an entity-name prefix. Nothing in this
     * class sets it back to empty, so the first value found holds for the rest of the instance's
     * use.
     */
    private String orderName = "";

    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        return super.getCurrLinkSetItem();
    }

    @Override
    public String getOpType() {
        return super.getOpType();
    }

    @Override
    public BillEntityType getTargetSubMainType() {
        return super.getTargetSubMainType();
    }

    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        super.setContext(targetSubMainType, opType, linkSetItem);
    }

    /**
     * The extra fields are the ones read later: the invscheme number goes into the entryCol key,
     * productiondomain picks the order family, and the entry's manubillid, mainbillentryid and
     * srcbillentity pick the orders and filter rows.
     */
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("productiondomain");// 生产域
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillentryid");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("ischargeoff");//是否冲销

    }

    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        super.beforeTrack(e);
    }

    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        super.beforeCreateArticulationRow(e);
    }

    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        super.beforeExecWriteBackRule(e);
    }

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
    }

    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    /**
     * Runs for each target row under each rule. It resolves the per-key state, leaves early for
     * the cases handled elsewhere, and records the row, its order id and its order entry id for
     * afterSaveSourceBill.
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        targetName = e.getRule().getTargetEntityNumber();
        String sourceEntityNumber = e.getRule().getSourceEntityNumber();
        String opType = this.getOpType();
        // For example "im_mdc_mftreturnbill-im_mdc_mftmanuinbill-save". The same three parts must
        // be rebuilt in afterSaveSourceBill.
        String mapkey = targetName + "-" + sourceEntityNumber + "-" + opType;// 用以唯一标示 以上属性
        // Must come before the four lookups below, which would otherwise return null for a new
        // key.
        initMap(mapkey);
        repEntryId = repEntryIdMap.get(mapkey);
        manuIdList = manuIdListMap.get(mapkey);
        manuEntryIdList = manuEntryIdListMap.get(mapkey);
        entryCol = entryColMap.get(mapkey);
        DynamicObject activeRow = e.getTargetActiveRow();

        // A return bill writing back to a production-in entry that itself came from an order or an
        // order report, on save or delete, only fixes orderName to prop_mftorder and records
        // nothing.
        if("im_mdc_mftmanuinbill".equals(e.getRule().getSourceEntityNumber())
                && "im_mdc_mftreturnbill".equals(targetName)){
            DynamicObject billEntry =
                    QueryServiceHelper.queryOne("im_mdc_mftmanuinbill","billentry.srcbillentity",new QFilter[]{new QFilter("billentry.id", "=",e.getSrcActiveRow().getLong("id"))});
            String srcBillEntity = billEntry.getString("billentry.srcbillentity");
            if(("prop_mftorder".equals(srcBillEntity) || "prop_mftorderreport".equals(srcBillEntity))
                    && ("save".equalsIgnoreCase(getOpType()) || "delete".equalsIgnoreCase(getOpType()))){
                orderName = "prop_mftorder";
                return;
            }

        }

        if("im_mdc_mftreturnbill".equals(targetName) && ("prop_processreportbill".equals(sourceEntityNumber) || "sfc_processreportbill".equals(sourceEntityNumber)
                || "pom_mftorderreport".equals(sourceEntityNumber) || "prop_mftorderreport".equals(sourceEntityNumber))
                && "delete".equalsIgnoreCase(getOpType())){
            // 汇报单生成的退料单删除时，不回写
            return;
        }

        // Looks up the productiondomain of the bill that owns the active row, by entry id. "E"
        // gives prop_mftorder and any other value gives pom_mftorder. If no bill is found,
        // orderName stays empty for the later fallbacks.
        if (StringUtils.isEmpty(orderName)) {
            if (activeRow != null) {
                String entityName = activeRow.getDataEntityType().getParent().getName();
                DynamicObject one = QueryServiceHelper.queryOne(entityName, "productiondomain", new QFilter("billentry.id", "=", activeRow.getPkValue()).toArray());
                if (one != null) {
                    String productiondomain = one.getString("productiondomain");
                    if ("E".equalsIgnoreCase(productiondomain)) {
                        orderName = "prop_mftorder";
                    } else {
                        orderName = "pom_mftorder";
                    }
                }
            }
        }
        String opType2 = this.getOpType();
        String srcEntityName = e.getRule().getSourceEntityNumber();


        // Rules that write from orders or order reports into the production-in bill are left to
        // the platform, and no row is recorded for them.
        if (("pom_mftorder".equalsIgnoreCase(srcEntityName) ||
                "pom_mftorderreport".equalsIgnoreCase(srcEntityName) ||
                "prop_mftorder".equalsIgnoreCase(srcEntityName) ||
                "prop_mftorderreport".equalsIgnoreCase(srcEntityName))
                && "im_mdc_mftmanuinbill".equalsIgnoreCase(targetName)) {
            return;
        } else {
            String srcFieldKey = e.getSrcFieldKey();
            BigDecimal currVal = e.getCurrVal();// 获取写出量的值
            logger.info("-------currVal----" + currVal);
            // No target row means the whole bill is being deleted. The entry is then found by
            // reloading the production-in bill by the target bill id and matching the target entry
            // id.
            if (activeRow == null) {// 单据级删除
                if (StringUtils.isEmpty(orderName)) {
                    String temporderName =e.getSrcActiveRow().getDataEntityType().getParent().getName();
                    // Fallback by name prefix: "prop" gives prop_mftorder, "pom" or "sfc" gives
                    // pom_mftorder, and any other prefix leaves orderName empty.
                    if (temporderName.startsWith("prop")) {
                        orderName ="prop_mftorder";// 加工
                    } else if (temporderName.startsWith("pom") ||temporderName.startsWith("sfc")) {
                        orderName = "pom_mftorder";// 生产
                    }
                }

                Long entryId2 = e.getTargetRowId().getEntryId(); // 获取目标单据中的目标单据体的主键
                Long billId = e.getTargetRowId().getBillId();
                QFilter billqf = new QFilter("id", "in", billId);
                DynamicObject mBill = BusinessDataServiceHelper.loadSingle("im_mdc_mftmanuinbill",
                        MftOrderCalWriteUtils.selectManuColumn(),
                        new QFilter[] { billqf });
                DynamicObjectCollection billentry = mBill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    String srctag2 = entry.getString("srcbillentity");
                    // An entry sourced from an order or order report is skipped.
                    if ("pom_mftorder".equalsIgnoreCase(srctag2) ||
                            "pom_mftorderreport".equalsIgnoreCase(srctag2)||
                            "prop_mftorder".equalsIgnoreCase(srctag2) ||
                            "prop_mftorderreport".equalsIgnoreCase(srctag2)) {
                        continue;
                    }
                    if (entry.getPkValue().toString().equals(entryId2.toString())) {
                        DynamicObject invObj = mBill.getDynamicObject("invscheme");
                        // For a return-bill target, only entries sourced from the production-in
                        // bill count, and the value is negated (5 becomes -5). Any other source
                        // ends the method without recording anything.
                        if (targetName.equalsIgnoreCase("im_mdc_mftreturnbill")) {
                            if (srctag2.equalsIgnoreCase("im_mdc_mftmanuinbill")) {
                                currVal = currVal.multiply(new BigDecimal(-1));
                            } else {
                                return;
                            }
                        }
                        String key = entry.getPkValue() + "@@@" + invObj.getString("number") + "@@@"
                                + mBill.getPkValue() + "@@@" + currVal;
                        // Only the first value seen for an entry is stored. A later rule for the
                        // same entry, for example with -3 instead of -5, builds a different key
                        // but is dropped. Its ids still go into the sets, which ignore duplicates.
                        if (!repEntryId.contains(entryId2)) {
                            logger.info("delete---------key--------" + key);
                            entryCol.put(key, entry);
                        }
                        repEntryId.add(entryId2);
                        manuIdList.add(entry.getLong("manubillid"));
                        manuEntryIdList.add(entry.getLong("mainbillentryid"));
                        break;
                    }
                }
                // Returns after the scan even when no entry matched the target entry id, in which
                // case nothing is recorded.
                return;
            }

            // The entry primary key is cast to Long, so it must be a Long-typed id.
            Long pkValue = (Long) activeRow.getPkValue(); // 获取目标单据中的目标单据体的主键
            DynamicObject manuInBill = (DynamicObject) activeRow.getParent();// 获取目标单据中的目标单据头
            if (manuInBill == null) {
                return;
            }
            // Same "E" rule as above, but read from the in-memory header instead of the database.
            if (StringUtils.isEmpty(orderName)) {
                String productiondomain = manuInBill.getString("productiondomain");
                if ("E".equalsIgnoreCase(productiondomain)) {
                    orderName ="prop_mftorder";
                } else {
                    orderName = "pom_mftorder";
                }
            }

            // Same sign rule as in the deletion branch: a return bill sourced from the
            // production-in bill counts negatively, and any other return source records nothing.
            if (targetName.equalsIgnoreCase("im_mdc_mftreturnbill")) {
                if (sourceEntityNumber.equalsIgnoreCase("im_mdc_mftmanuinbill")) {
                    currVal = currVal.multiply(new BigDecimal(-1));
                } else {
                    return;
                }
            }
            DynamicObject invObj = manuInBill.getDynamicObject("invscheme");
            String key = pkValue + "@@@" + invObj.getString("number") + "@@@" + manuInBill.getPkValue() + "@@@"
                    + currVal;
            // On Audit, UnAudit and Cancel only fields whose key contains "baseqty" or "qty3"
            // record the row. Order ids are still collected for every field. Other operations
            // record the row on any field, and only the first per entry is kept.
            if ("Audit".equalsIgnoreCase(opType2) || "UnAudit".equalsIgnoreCase(opType2)
                    || "Cancel".equalsIgnoreCase(opType2)) {
                if (srcFieldKey.indexOf("baseqty") >= 0 || srcFieldKey.indexOf("qty3") >= 0) {
                    if (!repEntryId.contains(pkValue)) {
                        logger.info("audit--or--unaudit---------key--------" + key);
                        entryCol.put(key, activeRow);
                    }
                    repEntryId.add(pkValue);
                }
            } else {
                if (!repEntryId.contains(pkValue)) {
                    logger.info("save---------key--------" + key);
                    entryCol.put(key, activeRow);
                }
                repEntryId.add(pkValue); // 将目标单据体的主键放入缓存
            }
            manuIdList.add(activeRow.getLong("manubillid"));
            manuEntryIdList.add(activeRow.getLong("mainbillentryid"));
        }

    }

    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
        super.beforeExcessCheck(e);
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
    }

    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }

    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        super.afterCloseRow(e);
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);
    }

    /**
     * Runs after the source bill is saved. It recovers the collections stored under the key built
     * in afterCommitAmount and turns them into order updates.
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);

        String operationKey = this.getOpType();
        // The key uses the saved sub-main type name where afterCommitAmount used the rule's source
        // entity number, so the two must be equal for the collected rows to be found.
        String mapkey = targetName + "-" + e.getSrcSubMainType().getName() + "-" + operationKey;// 用以唯一标示 以上属性
        repEntryId = repEntryIdMap.get(mapkey);
        manuIdList = manuIdListMap.get(mapkey);
        manuEntryIdList = manuEntryIdListMap.get(mapkey);
        entryCol = entryColMap.get(mapkey);
        if (StringUtils.isEmpty(orderName)) {
            String tempEntityName = e.getSrcSubMainType().getName();
            if (tempEntityName.startsWith("prop")) {
                orderName = "prop_mftorder";// 加工
            } else if (tempEntityName.startsWith("pom") || tempEntityName.startsWith("sfc")) {
                orderName ="pom_mftorder";// 生产
            }
        }
        // Nothing was collected for this key, so no order is touched.
        if (manuEntryIdList.isEmpty() || manuEntryIdList.size() <= 0) {
            return;
        }
        // Last resort: take the productiondomain of any production-in bill that references one of
        // the collected order entries.
        if (StringUtils.isEmpty(orderName)) {
            DynamicObject one = QueryServiceHelper.queryOne("im_mdc_mftmanuinbill", "productiondomain",
                    new QFilter("billentry.mainbillentryid", "in", manuEntryIdList).toArray());
            if (one != null) {
                String productiondomain = one.getString("productiondomain");
                if ("E".equalsIgnoreCase(productiondomain)) {
                    orderName = "prop_mftorder";
                } else {
                    orderName = "pom_mftorder";
                }
            }
        }
        // Passed to the calculation: "E" for the prop_mftorder family, and "A" for everything
        // else.
        String productiondomain = "A";
        if ("prop_mftorder".equals(orderName)) {
            productiondomain = "E";
        }
        logger.info("update------entityids------" + manuEntryIdList);
        try {
            // The self-assignments change no values. They touch every collected order entry row in
            // both the entry table and its "_e" table of the chosen order family, on the "scm"
            // route, before the orders are loaded.
            SqlBuilder updateSql = new SqlBuilder();
            SqlBuilder updateSql2 = new SqlBuilder();
            if ("prop_mftorder".equalsIgnoreCase(orderName)) {
                updateSql.appendIn("update t_prop_mftorderentry set FEntryID = FEntryID where FEntryID ",
                        manuEntryIdList.toArray());

                updateSql2.appendIn("update t_prop_mftorderentry_e set FEntryID = FEntryID where FEntryID ",
                        manuEntryIdList.toArray());
            } else {
                updateSql.appendIn("update t_pom_mftorderentry set FEntryID = FEntryID where FEntryID ",
                        manuEntryIdList.toArray());

                updateSql2.appendIn("update t_pom_mftorderentry_e set FEntryID = FEntryID where FEntryID ",
                        manuEntryIdList.toArray());
            }
            DBRoute pur = new DBRoute("scm");
            DB.execute(pur, updateSql);
            DB.execute(pur, updateSql2);

            // Passed unchanged as 1 to every calculation call.
            int flag = 1;
            logger.info("afterSaveSourceBill" + e.getSrcSubMainType().getName());

            // When the saved source is an order itself, only the row touches above take place.
            if ("pom_mftorder".equalsIgnoreCase(e.getSrcSubMainType().getName()) ||
                    "prop_mftorder".equalsIgnoreCase(e.getSrcSubMainType().getName())) {
                return;
            }
            // Orders are keyed by their id as a string and handed whole to the calculation, which
            // updates them in place before the single save below.
            Map<String, DynamicObject> mftOrderMap = new HashMap<String, DynamicObject>(16);// 存储生产订单
            QFilter qf = new QFilter("id", "in", manuIdList);
            DynamicObject[] manuObjList = BusinessDataServiceHelper.load(orderName,
                    MftOrderCalWriteUtils.mftOrderSelected(),
                    new QFilter[] { qf });
            for (DynamicObject mftOrder : manuObjList) {
                mftOrderMap.put(mftOrder.getString("id"), mftOrder);
            }

            // Each collected row goes to the calculation together with its split key parts: entry
            // pk, scheme number, bill pk and signed value.
            for (Map.Entry<String, DynamicObject> mapentry : entryCol.entrySet()) {
                String key = mapentry.getKey();
                String[] split = key.split("@@@");
                DynamicObject ecol = mapentry.getValue();
                MftOrderCalWriteUtils.calManuInBillInfo(mftOrderMap, split, ecol, operationKey, flag,
                        productiondomain);
            }

            // The save, and the clearing that lets the next run start empty, happen only when at
            // least one order was loaded. Otherwise the collected rows stay under this key.
            if (!mftOrderMap.isEmpty() && mftOrderMap.size() > 0) {
                MftOrderCalWriteUtils.saveManuInBill(mftOrderMap);
                manuIdList.clear();
                repEntryId.clear();
                entryCol.clear();
                manuEntryIdList.clear();
            }
        } catch (Exception eee) {
            logger.error(eee.getMessage(), eee);
            // 生产订单 XXXX回写生产入库单信息异常,核对数据
            ErrorCode errorCode = new ErrorCode("backWriteError", eee.getMessage());
            throw new KDBizException(errorCode, new Object[0]);
        }
    }

    /**
     * 初始化map
     */
    private void initMap(String mapkey) {

        // Creates empty collections only for keys not yet present, so a second rule that shares a
        // key adds to the rows recorded earlier instead of replacing them.
        if (repEntryIdMap.get(mapkey) == null) {
            repEntryIdMap.put(mapkey, new HashSet<Long>());
        }

        if (manuIdListMap.get(mapkey) == null) {
            manuIdListMap.put(mapkey, new HashSet<Long>());
        }

        if (manuEntryIdListMap.get(mapkey) == null) {
            manuEntryIdListMap.put(mapkey, new HashSet<Long>());
        }

        if (entryColMap.get(mapkey) == null) {
            entryColMap.put(mapkey, new HashMap<String, DynamicObject>());
        }
    }

    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
    }

    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
        super.rollbackSave(e);
    }
}
