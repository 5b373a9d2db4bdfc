/*
 * Back-flushes materials for completion-receipt style bills when an operation runs on them. Each
 * bill is screened, turned into a parameter map by getBFParam and getBillEntryBFParam, and handed
 * to a batch back-flush utility that returns a message per bill id. For the manual backflush
 * operation, every non-write-off bill is processed before the transaction, and any non-empty
 * message drops that bill. For other operations, bills that pass the type checks with no source
 * marker, or with backflusherr set, are processed before the transaction and dropped only on a
 * failure message. Bills whose marker has backflusherr unset are processed after the transaction,
 * where failures only add errors. returnBillIds carries red outsourcing bills from screening to
 * getBFParam, and updateBFStatus refreshes entry back-flush status afterwards.
 */
package kd.scmc.im.opplugin.mdc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMComponentBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OmAutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 完工入库类单据执行操作时自动倒冲的操作插件
 */
public class AutoBackFlushOp extends AbstractOperationServicePlugIn {

    // 打印日志用
    private static Log logger = LogFactory.getLog(AutoBackFlushOp.class);

    /**
     * getBFParam leaves out bills of these types whose isvirtualbill flag is true; bills of other
     * types are never excluded on that flag.
     */
    private static final Set<String> billTypes = Sets.newHashSet("im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_omcmplinbill");

    /**
     * Red outsourcing completion bills that getBFParam builds with the return target and rule.
     */
    private final Set<Object> returnBillIds = Sets.newHashSet();

    /**
     * 预设字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field that the filters, getBFParam and getBillEntryBFParam read from the bill has
        // to be loaded here, or it would not be available on the data entity.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("biztype");// 业务类型
        e.getFieldKeys().add("invscheme");// 库存事务类型
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("qualitystatus");

        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("receivalqty");
        e.getFieldKeys().add("receivedqty");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("productionorg");
        e.getFieldKeys().add("backflushstatus");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");

        e.getFieldKeys().add("biztime");
        e.getFieldKeys().add("ischargeoff"); // 是否冲销，冲销不继续生单
        // manubillid and manuentryid are the order keys used for im_mdc_omcmplinbill entries, both
        // for finding the marker and in getBillEntryBFParam.
        e.getFieldKeys().add("billentry.manubillid"); // 生产订单
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.returnbackflush");
        e.getFieldKeys().add("productiondomain"); // 生产领域
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validation runs before beforeExecuteOperationTransaction, so only bills that pass
        // AutoBackFlushOpValidator show up in getValidExtDataEntities there.
        e.addValidator(new AutoBackFlushOpValidator());
    }

    /**
     * 在操作事务开启后，执行操作前触发
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // passedDataEntitys collects the bills whose back-flush failed and that must leave the
        // operation.
        List<ExtendedDataEntity> passedDataEntitys = new ArrayList<>(16);
        List<ExtendedDataEntity> successDataEntitys = new ArrayList<>(16);

        List<DynamicObject> bfObj = new ArrayList<>();
        // Maps each sent bill's primary key back to its entity, so a result keyed by id can be
        // traced to the bill it came from.
        Map<Object, ExtendedDataEntity> dataEntityMap = new HashMap<>(16);
        // The manual backflush operation sends every non-write-off bill without looking at
        // markers.
        if ("backflush".equals(e.getOperationKey())) {
            for (ExtendedDataEntity dataEntity : validExtDataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                if (obj.getBoolean("ischargeoff")) {
                    continue;
                }
                bfObj.add(obj);
                dataEntityMap.put(obj.getPkValue(), dataEntity);
            }
        } else {
            logger.info("start backflush.");

            DynamicObject[] dataArray = e.getDataEntities();
            // 生成来源标识分录map,减少底层调用
            Map<Long, DynamicObject> transMap = StockBackFlushUtils.getTransMap(dataArray, "backflusherr");

            for (ExtendedDataEntity dataEntity : validExtDataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                if (obj.getBoolean("ischargeoff")) {
                    continue;
                }
                DynamicObject tran = null;
                // Each type takes its marker from the order id on the first entry row only, so
                // every bill is expected to have at least one entry.
                if ("im_mdc_omcmplinbill".equals(obj.getDataEntityType().getName())) {
                    // Bills with modeltype B are never back-flushed, either here or after the
                    // transaction.
                    if ("B".equals(obj.getString("modeltype"))) {
                        continue;
                    }
                    tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("manubillid"));
                    // 红字单据：需退库倒冲时改用退料单的转换规则
                    if ("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                        // 不需倒冲扣减
                        boolean returnbackflush = tran != null && tran.getBoolean("returnbackflush");
                        if (!returnbackflush) {
                            continue;
                        }
                        // Only this bill is built with the return target in getBFParam.
                        returnBillIds.add(obj.getPkValue());
                    }
                } else if ("im_mdc_ominbill".equals(obj.getDataEntityType().getName())) {
                    tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("mainbillid"));
                    // 不满足入库倒冲：入库业务事务为红字
                    if ("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                        continue;
                    }
                } else if ("im_mdc_mftreturnbill".equals(obj.getDataEntityType().getName())) {
                    logger.info("完工退库开始倒冲。");
                    // 不满足入库倒冲：没有来源标识
                    tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("mainbillid"));
                    if (tran == null) {
                        continue;
                    }
                    boolean returnbackflush = tran.getBoolean("returnbackflush");
                    if (!returnbackflush) {
                        continue;
                    }
                } else {
                    tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("mainbillid"));
                }
                // A bill whose marker exists with backflusherr unset is left for
                // afterExecuteOperationTransaction. A bill with no marker, or with backflusherr
                // set, is back-flushed now. For example, a receipt whose order marker has
                // backflusherr false skips this step.
                if (tran != null && !tran.getBoolean("backflusherr")) {
                    continue;
                }
                bfObj.add(obj);
                dataEntityMap.put(obj.getPkValue(), dataEntity);
            }
            // With nothing to send, the valid list is left as it is and the operation goes on.
            if (bfObj.isEmpty()) {
                return;
            }
        }

        List<Map<String, Object>> bfParam = getBFParam(bfObj);
        // Results come back keyed by bill id; the manual path treats an empty message as success.
        Map<Long, String> bfRes = backFlush(bfParam);

        if ("backflush".equals(e.getOperationKey())) {
            for (Map.Entry<Long, String> entry : bfRes.entrySet()) {
                Long key = entry.getKey();
                String value = entry.getValue();
                // For a manual run, any non-empty message counts as failure. strip removes bracket
                // characters from both ends, so "[stock short]" is shown as "stock short".
                if (!"".equals(value)) {
                    passedDataEntitys.add(dataEntityMap.get(key));
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
                    errorInfo.setMessage(StringUtils.strip(value, "[]"));
                    errorInfo.setTitle(ResManager.loadKDString("倒冲", "AutoBackFlushOp_0", "scmc-mm-mdc", new Object[0]));
                    getOperationResult().getAllErrorInfo().add(errorInfo);
                }
            }
        } else {
            for (Map.Entry<Long, String> entry : bfRes.entrySet()) {
                Long key = entry.getKey();
                String value = entry.getValue();
                // Outside a manual run, only messages containing the localized failure text
                // AutoBackFlushOp_2 remove the bill; other non-empty messages are ignored here.
                if (value.indexOf(ResManager.loadKDString("倒冲失败", "AutoBackFlushOp_2", "scmc-mm-mdc", new Object[0])) != -1) {
                    passedDataEntitys.add(dataEntityMap.get(key));
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
                    errorInfo.setMessage(StringUtils.strip(value, "[]"));
                    errorInfo.setTitle(ResManager.loadKDString("倒冲", "AutoBackFlushOp_0", "scmc-mm-mdc", new Object[0]));
                    getOperationResult().getAllErrorInfo().add(errorInfo);
                }
            }
        }

        // Failed bills leave the valid list so the operation continues with the rest; if none
        // remain, cancel stops the whole operation.
        validExtDataEntities.removeAll(passedDataEntitys);
        for (ExtendedDataEntity validExtDataEntitie : validExtDataEntities) {
            successDataEntitys.add(validExtDataEntitie);
        }
        if (validExtDataEntities.isEmpty()) {
            e.cancel = true;
        } else {
            // successDataEntitys holds its own copy of the survivors, so clearing and refilling
            // works even when both names refer to the same list.
            e.getValidExtDataEntities().clear();
            e.getValidExtDataEntities().addAll(successDataEntitys);
        }
    }

    /**
     * 在操作事务内，执行操作后触发
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // A manual run did its back-flush before the transaction; only the status is updated here.
        if ("backflush".equals(e.getOperationKey())) {
            updateBFStatus(e.getDataEntities());
            return;
        }
        DynamicObject[] dataArray = e.getDataEntities();
        List<DynamicObject> bfObj = new ArrayList<>();
        // Repeats the type screening of beforeExecuteOperationTransaction, including adding red
        // outsourcing bills to returnBillIds, so that getBFParam builds them with the return
        // target.
        Map<Long, DynamicObject> transMap = StockBackFlushUtils.getTransMap(dataArray, "backflusherr");
        for (DynamicObject obj : e.getDataEntities()) {
            if (obj.getBoolean("ischargeoff")) {
                continue;
            }
            DynamicObject tran = null;

            if ("im_mdc_omcmplinbill".equals(obj.getDataEntityType().getName())) {
                if ("B".equals(obj.getString("modeltype"))) {
                    continue;
                }
                tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("manubillid"));
                // 红字单据：需退库倒冲时改用退料单的转换规则
                if ("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                    boolean returnbackflush = tran != null && tran.getBoolean("returnbackflush");
                    if (!returnbackflush) {
                        continue;
                    }
                    returnBillIds.add(obj.getPkValue());
                }
            } else if ("im_mdc_ominbill".equals(obj.getDataEntityType().getName())) {
                tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("mainbillid"));
                // 不满足入库倒冲：入库业务事务为红字
                if ("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                    continue;
                }
            } else if ("im_mdc_mftreturnbill".equals(obj.getDataEntityType().getName())) {
                logger.info("完工退库开始倒冲1。");
                tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("mainbillid"));
                if (tran == null) {
                    continue;
                }
                boolean returnbackflush = tran.getBoolean("returnbackflush");
                if (!returnbackflush) {
                    continue;
                }
            } else {
                tran = transMap.get(obj.getDynamicObjectCollection("billentry").get(0).getLong("mainbillid"));
            }
            // The opposite of the earlier filter: bills with a marker whose backflusherr is
            // unset are backflushed here.
            if (tran != null && !tran.getBoolean("backflusherr")) {
                bfObj.add(obj);
            }
        }
        // When nothing is sent, updateBFStatus is not reached either.
        if (bfObj.isEmpty()) {
            return;
        }
        List<Map<String, Object>> bfParam = getBFParam(bfObj);
        Map<Long, String> bfRes = backFlush(bfParam);

        for (Map.Entry<Long, String> entry : bfRes.entrySet()) {
            Long key = entry.getKey();
            String value = entry.getValue();
            if (!"".equals(value)) {
                // With several results, each failure becomes an error while the bill is still
                // recorded as a success id. With exactly one failing result, its id and message
                // are handed on as the option variables afterFailbillIds and backflushInfo
                // instead.
                if (bfRes.size() > 1) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
                    errorInfo.setMessage(StringUtils.strip(value, "[]"));
                    errorInfo.setTitle(ResManager.loadKDString("自动倒冲", "AutoBackFlushOp_1", "scmc-mm-mdc", new Object[0]));
                    operationResult.addErrorInfo(errorInfo);
                    addSuccessId(key);
                } else if (bfRes.size() == 1) {
                    operateOption.setVariableValue("afterFailbillIds", key.toString());
                    operateOption.setVariableValue("backflushInfo", StringUtils.strip(value, "[]"));
                }
            }
        }
        // Covers every bill of the operation, not only those that were sent to back-flush.
        updateBFStatus(e.getDataEntities());
    }

    /**
     * Gathers the ids of all entry rows of the given bills. The first bill's type alone picks
     * which utility refreshes their status. With no entry rows nothing is updated, so
     * dataEntities[0] is only read when at least one bill exists.
     */
    private void updateBFStatus(DynamicObject[] dataEntities) {
        List<Object> orderReportBillEntryIds = new ArrayList<>(16);
        for (DynamicObject manuInBill : dataEntities) {
            DynamicObjectCollection coll = manuInBill.getDynamicObjectCollection("billentry");
            coll.forEach(billEntry -> {
                orderReportBillEntryIds.add(billEntry.getLong("id"));
            });
        }
        if (!orderReportBillEntryIds.isEmpty()) {
            if ("im_mdc_omcmplinbill".equals(dataEntities[0].getDataEntityType().getName())) {
                OMStockBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, billEntityType.getName());
            } else if ("im_mdc_ominbill".equals(dataEntities[0].getDataEntityType().getName())) {
                OMComponentBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, billEntityType.getName());
            } else {
                AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, billEntityType.getName());
            }
        }
    }

    /**
     * Adds the id only once, since the result may already list it as a success.
     */
    private void addSuccessId(Long key) {
        if (!operationResult.getSuccessPkIds().contains(key)) {
            operationResult.addSuccessPkId(key);
        }
    }

    /**
     * 取数，并组装成倒冲生单的入参
     *
     * @param bfObj
     */
    private List<Map<String, Object>> getBFParam(List<DynamicObject> bfObj) {
        List<Map<String, Object>> bfParam = new ArrayList<>(16);
        for (DynamicObject obj : bfObj) {
            String name = obj.getDataEntityType().getName();
            // Virtual bills of the billTypes types are skipped; every other bill gets exactly one
            // parameter map.
            if (!(billTypes.contains(name) && obj.getBoolean("isvirtualbill"))) {
                // Order, stock, rule and target names come from the operation options and may then
                // be overridden for this bill.
                String ordername = getOption().getVariableValue("ordername");
                String stockname = getOption().getVariableValue("stockname");
                String botpid = getOption().getVariableValue("botpID");
                String targetname = getOption().getVariableValue("targetname");
                // Red outsourcing bills marked during screening switch to the im_mdc_omreturnbill
                // target and a fixed conversion rule id.
                if (returnBillIds.contains(obj.getPkValue())) {
                    botpid = "1513122267733721088";
                    targetname = "im_mdc_omreturnbill";
                }
                // 生产领域为E时改用prop单据及对应转换规则
                if ("im_mdc_mftmanuinbill".equals(name) || "im_mdc_mftreturnbill".equals(name)) {
                    if ("E".equals(obj.getString("productiondomain"))) {
                        ordername = "prop_mftorder";
                        stockname = "prop_mftstock";
                        botpid = "1999940382770658304";
                        // 在完工退库中
                        if ("im_mdc_mftreturnbill".equals(name)) {
                            // The return bill's rule id replaces the one just set for receipts in
                            // domain E.
                            botpid = "1999940076393528320";
                        }
                    }
                }
                Map<String, Object> bfParamMap = new HashMap<>(16);
                bfParamMap.put("billdym", obj);// 入库单
                bfParamMap.put("id", obj.getPkValue());// 入库单
                bfParamMap.put("billentity", obj.getDataEntityType().getName());// 入库单
                bfParamMap.put("billno", obj.get("billno"));
                bfParamMap.put("operationkey", getOption().getVariableValue("opKey"));// 操作
                bfParamMap.put("biztime", obj.get("biztime"));// 业务日期
                bfParamMap.put("ordername", ordername);// 订单标识
                bfParamMap.put("orderentry", getOption().getVariableValue("orderentry"));// 订单分录
                bfParamMap.put("stockname", stockname);// 领料单标识
                bfParamMap.put("targetname", targetname);// 目标单据标识
                bfParamMap.put("botpid", botpid);
                // Entries are built with this bill's target, so a return target gets absolute
                // quantities.
                bfParamMap.put("billentry", getBillEntryBFParam(obj, targetname));// 入库单分录
                bfParamMap.put("billentity", getOption().getVariableValue("srcname"));
                bfParam.add(bfParamMap);
            }
        }
        return bfParam;
    }

    /**
     * 分录中的倒冲参数
     *
     * @param obj
     */
    private Map<Object, Map<String, Object>> getBillEntryBFParam(DynamicObject obj, String targetname) {
        Map<Object, Map<String, Object>> billEntryBFParam = new HashMap<>(16);
        String name = obj.getDataEntityType().getName();
        DynamicObjectCollection dymCol = obj.getDynamicObjectCollection("billentry");
        // seq counts positions from 1 in the order of the billentry collection.
        for (int i = 0; i < dymCol.size(); i++) {
            DynamicObject billEntry = dymCol.get(i);
            Map<String, Object> billEntryBFParamMap = new HashMap<>(16);
            billEntryBFParamMap.put("entryid", billEntry.getPkValue());// 入库单分录id
            billEntryBFParamMap.put("seq", i + 1);// 入库单分录行号
            // Outsourcing completion bills point at their order through manubillid and
            // manuentryid; every other type uses mainbillid and mainbillentryid.
            if ("im_mdc_omcmplinbill".equals(name)) {
                billEntryBFParamMap.put("orderid", billEntry.get("manubillid"));// 生产订单id
                billEntryBFParamMap.put("orderentryid", billEntry.getLong("manuentryid"));// 生产订单分录id

            } else {
                billEntryBFParamMap.put("orderid", billEntry.get("mainbillid"));// 生产订单id
                billEntryBFParamMap.put("orderentryid", billEntry.getLong("mainbillentryid"));// 生产订单分录id
            }
            // 如果是退货新增红字领料单，数量取绝对值
            // Return targets need positive quantities, so a red bill's -5 is sent as 5.
            if("im_mdc_omreturnbill".equals(targetname) || "im_mdc_mftreturnorder".equals(targetname)){
                billEntryBFParamMap.put("baseqty", billEntry.getBigDecimal("baseqty").abs());// 基本数量
            } else {
                billEntryBFParamMap.put("baseqty", billEntry.getBigDecimal("baseqty"));// 基本数量
            }
            // Keyed by entry primary key, so each entry appears only once per bill.
            billEntryBFParam.put(billEntry.getPkValue(), billEntryBFParamMap);
        }
        return billEntryBFParam;
    }

    private Map<Long, String> backFlush(List<Map<String, Object>> bfParam) {

        // The operation option is read here, not the per-bill ordername from getBFParam. A value
        // of pom_mftorder goes to the manufacturing batch utility; any other value goes to the
        // outsourcing one.
        if("pom_mftorder".equals(getOption().getVariableValue("ordername"))) {
            logger.info("bfParam: " + bfParam.toString());
            return AutoBackFlushUtils.backFlushbatch(bfParam);
        }
        return OmAutoBackFlushUtils.omBackFlushbatch(bfParam);
    }
}
