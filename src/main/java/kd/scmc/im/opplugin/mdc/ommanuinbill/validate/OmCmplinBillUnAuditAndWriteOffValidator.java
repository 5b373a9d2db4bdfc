/*
 * Checks whether outsourced completion inbound bills may be audited, unaudited, written off
 * (`ominself`) or un-written-off (`unautoverify`). It asks the purchase
 * `ICancelVerifyService.CanCancelVerify` whether their entries are already reconciled. The check
 * runs only when inter-system call config `KC0004` is enabled. `buildParam` gathers bill and entry
 * ids for bills with a collaborative supplier, and for red bills being audited it maps them to
 * their upstream blue bills in `redBillMapping`. On a negative answer, `addValidatorMessage` uses
 * the returned map of reconciled bills to entries. Through the instance maps, it also flags bills
 * linked by write-off records or by blue-bill lineage.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.consts.InvSchemeConst;

/**
 * @描述 委外完工单校验器
 *
 */
public class OmCmplinBillUnAuditAndWriteOffValidator extends AbstractValidator {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(OmCmplinBillUnAuditAndWriteOffValidator.class);

    /**
     * 核销关联单据映射
     */
    private Map<Long, Set<Long>> verifyBillMapping = new HashMap<>(8);
    /**
     * 核销关联单据分录映射
     */
    private Map<Long, Set<Long>> verifyBillEntryMapping = new HashMap<>(8);

    /**
     * 红单映射关系
     */
    private Map<Long, Set<Long>> redBillMapping = new HashMap<>(8);

    @Override
    public void validate() {
        logger.info("common OmCmplinBillUnAuditAndWriteOffValidator");

        // When the config is off, the whole check is skipped and every operation passes.
        if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004")) {
            logger.info("scm disenable");
            return;
        }
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        Set<String> keys = new HashSet<>(16);
        keys.add("audit");
        keys.add("unaudit");
        keys.add("ominself");
        keys.add("unautoverify");
        // Other operation keys get no check. Note that "audit" passes this gate but has no label
        // in the switch below.
        if (!keys.contains(operateKey)) {
            return;
        }
        // The entity name comes from the first bill and is used for the whole batch.
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        Map<String, Object> validatorInfo = new HashMap<>(8);

        // 所有选中单据id
        Map<Long, List<Long>> billIdMap = new HashMap<>(dataEntities.length);
        // 构造参数
        buildParam(entityName, dataEntities, billIdMap, operateKey);
        logger.info("billIdMap" + billIdMap);
        // If no bill has a collaborative supplier, the remote service is never called.
        if (billIdMap.isEmpty()) {
            return;
        }
        validatorInfo.put("entityName", entityName);
        validatorInfo.put("entryKey", "billentry");
        validatorInfo.put("billIds", billIdMap);
        Map<String, Object> resultMap = null;
        logger.info("validatorInfo" + validatorInfo);
        try {
            resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm", "pur",
                "ICancelVerifyService", "CanCancelVerify", new Object[] {validatorInfo});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A remote failure is rethrown as a business exception, which aborts the operation
            // instead of adding per-bill messages.
            throw new KDBizException(e.getMessage());
        }
        logger.info("resultMap" + resultMap);
        // The success flag is read under the key "succed", which is the key the service result
        // uses.
        Boolean success = (Boolean)resultMap.get("succed");
        // The data maps each reconciled bill id to its reconciled entry ids. Only its keys and
        // entry lists are used below.
        Map<Long, List<Long>> reconciliation = (Map<Long, List<Long>>)resultMap.get("data");
        // 判断是否成功，如果失败，添加校验消息
        if (!success) {
            String message = ResManager.loadKDString("反审核", "OmCmplinBillUnAuditAndWriteOffValidator_1", "scmc-mm-om");
            // "audit" falls to `default` and keeps the unaudit label set just above.
            switch (operateKey) {
                case "unaudit":
                    message = ResManager.loadKDString("反审核", "OmCmplinBillUnAuditAndWriteOffValidator_1", "scmc-mm-om");
                    break;
                case "ominself":
                    message = ResManager.loadKDString("应付核销", "OmCmplinBillUnAuditAndWriteOffValidator_2", "scmc-mm-om");
                    break;
                case "unautoverify":
                    message =
                        ResManager.loadKDString("应付反核销", "OmCmplinBillUnAuditAndWriteOffValidator_3", "scmc-mm-om");
                    break;
                default:
                    break;
            }
            addValidatorMessage(dataEntities, reconciliation, message);
        }

    }

    /**
     * 构造参数
     * 
     * @param entityName 实体名称
     * @param dataEntities 选中单据
     * @param billIdMap 单据id
     */
    private void buildParam(String entityName, ExtendedDataEntity[] dataEntities, Map<Long, List<Long>> billIdMap,
        String operationKey) {
        // 收集协同供应商单据的分录id
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject entity = dataEntity.getDataEntity();

            DynamicObject supplier = entity.getDynamicObject("supplier");
            String modeltype = entity.getString("modeltype");
            // Bills are left out when they have no supplier, when the supplier is not flagged
            // collaborative, or when `modeltype` is "A".
            if (supplier == null || !supplier.getBoolean("issuppcolla") || "A".equals(modeltype)) {
                continue;
            }
            // For write-off and un-write-off, red bills are left out completely.
            if ("ominself".equals(operationKey) || "unautoverify".equals(operationKey)) {
                boolean negativeBill = isNegativeBill(entity);
                if (negativeBill) {
                    continue;
                }
            }

            DynamicObjectCollection billEntry = entity.getDynamicObjectCollection("billentry");
            // 分录id
            List<Long> entryIds = new ArrayList<>(billEntry.size());
            // In the red-audit branch, `billId` is overwritten by each entry's `srcbillid`, while
            // `entryIds` stays empty. For example, red bill R with entries (src B1, s1) and (src
            // B2, s2) gives `billIdMap` {B1:[s1], B2:[s2]} and `redBillMapping` {R:{B1,B2}}. The
            // `addAll` after the loop then adds nothing to B2.
            Long billId = entity.getLong("id");
            // When a red bill is audited, each entry is submitted under its own upstream blue bill
            // with its source entry id, and the red bill maps to all those blue bills.
            if (Objects.equals("audit", operationKey) && isNegativeBill(entity)) {
                // 计算红字完工入库单上游单据蓝单信息
                for (DynamicObject entry : billEntry) {
                    billId = entry.getLong("srcbillid");
                    Long entryId = entry.getLong("srcbillentryid");
                    billIdMap.computeIfAbsent(billId, k -> new ArrayList<>(8)).add(entryId);
                    redBillMapping.computeIfAbsent(entity.getLong("id"), k -> new HashSet<>(8)).add(billId);
                }

            } else {
                for (DynamicObject entry : billEntry) {
                    Long entryId = entry.getLong("id");
                    entryIds.add(entryId);
                }
            }
            // Entries are merged into any earlier value, so red bills in the batch that share one
            // blue source bill all keep their entries.
            billIdMap.computeIfAbsent(billId, k -> new ArrayList<>(entryIds.size())).addAll(entryIds);
        }

        if ("im_mdc_omcmplinbill".equals(entityName) && !billIdMap.isEmpty()) {
            return;
        }

    }

    /**
     * 按核销记录补充关联单据及分录映射
     * 
     * @param billIdMap 单据id
     * @param orgIds 组织id
     */
    private void addVerifyRecordBill(Map<Long, List<Long>> billIdMap, Set<Long> orgIds) {
        // Gathers write-off records that touch the current bills from either side of the pairing.
        // It fills the two verify maps and the bill id map from them.
        Set<Long> currentBillIds = billIdMap.keySet();
        // 按主单据查询核销记录
        QFilter mainFilter = new QFilter("org", "in", orgIds);
        // 当前单据id
        mainFilter.and("billid", "in", currentBillIds);
        // Only entries that are neither written off nor previously written off, with relation
        // "purself", are considered.
        mainFilter.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        mainFilter.and("entry.e_hadwrittenoff", "=", Boolean.FALSE);
        mainFilter.and("verifyrelation", "=", "purself");
        DataSet verifyRecordsByMain = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
            "billid, billentryid, entry.e_billid, entry.e_billentryid", mainFilter.toArray(), "");

        // 按关联单据查询核销记录
        QFilter asstFilter = new QFilter("org", "in", orgIds);
        // 当前单据id
        asstFilter.and("entry.e_billid", "in", currentBillIds);
        asstFilter.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        asstFilter.and("entry.e_hadwrittenoff", "=", Boolean.FALSE);
        asstFilter.and("verifyrelation", "=", "purself");
        DataSet verifyRecordsByAsst = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_verifyrecord",
            "billid, billentryid, entry.e_billid, entry.e_billentryid", asstFilter.toArray(), "");

        // The two queries are merged, so a record is handled whether the current bill appears as
        // the main bill or as the linked bill.
        DataSet verifyRecords = verifyRecordsByMain.union(verifyRecordsByAsst);
        while (verifyRecords.hasNext()) {
            Row verifyRecord = verifyRecords.next();
            Long billId = verifyRecord.getLong("billid");
            Long billEntryId = verifyRecord.getLong("billentryid");
            Long eBillId = verifyRecord.getLong("entry.e_billid");
            Long eBillEntryId = verifyRecord.getLong("entry.e_billentryid");
            // 维护核销单据映射关系
            Set<Long> eBillIds = verifyBillMapping.computeIfAbsent(billId, k -> new HashSet<>(8));
            eBillIds.add(eBillId);
            Set<Long> billIds = verifyBillMapping.computeIfAbsent(eBillId, k -> new HashSet<>(8));
            billIds.add(billId);
            // 维护核销单据分录映射关系
            Set<Long> eBillEntryIds = verifyBillEntryMapping.computeIfAbsent(billEntryId, k -> new HashSet<>(8));
            eBillEntryIds.add(eBillEntryId);
            Set<Long> billEntryIds = verifyBillEntryMapping.computeIfAbsent(eBillEntryId, k -> new HashSet<>(8));
            billEntryIds.add(billEntryId);
            // 补充单据和单据分录
            List<Long> entryIds = billIdMap.computeIfAbsent(billId, k -> new ArrayList<>(8));
            // The `contains` check keeps each entry id once per bill in `billIdMap`, even when
            // several records repeat it.
            if (!entryIds.contains(billEntryId)) {
                entryIds.add(billEntryId);
            }
            List<Long> eEntryIds = billIdMap.computeIfAbsent(eBillId, k -> new ArrayList<>(8));
            if (!eEntryIds.contains(eBillEntryId)) {
                eEntryIds.add(eBillEntryId);
            }

        }
    }

    /**
     * 添加校验消息
     *
     * @param dataEntities 数据实体
     * @param reconciliation 对账单
     * @param operationKey 操作名称
     */
    private void addValidatorMessage(ExtendedDataEntity[] dataEntities, Map<Long, List<Long>> reconciliation,
        String operationKey) {
        // 已对账单据id
        Set<Long> billIds = reconciliation.keySet();
        // 判断单据
        for (ExtendedDataEntity dataEntity : dataEntities) {

            // A bill is flagged when it is reconciled itself, when one of its write-off-linked
            // bills is, or when one of its upstream blue bills is.
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            Long billId = bill.getLong("id");

            // A bill is flagged when it, one of its verify-linked bills, or one of its upstream blue
            // bills appears in the reconciliation result.
            Set<Long> verifyBillIds = checkVerifyBill(billIds, billId);
            // 当前单据、其核销关联单据或对应上游蓝单已对账
            if (billIds.contains(billId) || !verifyBillIds.isEmpty() || (redBillMapping.containsKey(billId)
                && !Collections.disjoint(billIds, redBillMapping.get(billId)))) {
                // 合并当前单据和核销关联单据的分录id
                List<Long> entryIds = getEntryIds(reconciliation, verifyBillIds, billId);
                // 红字完工入库单，上游蓝单已对账的情况
                DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
                // If an upstream blue bill is reconciled, every entry of the red bill is flagged
                // and the bill number gets the blue-bill suffix.
                if (redBillMapping.containsKey(billId) && !Collections.disjoint(billIds, redBillMapping.get(billId))) {
                    // 当前单据全部分录id
                    entryIds = billEntry.stream().map(x -> (Long)x.getPkValue()).collect(Collectors.toList());
                    // The bill number gets the localized upstream-blue-bill suffix, so the message
                    // shows that the blocking reconciliation is on the blue source.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(billNo);
                    stringBuilder.append(ResManager.loadKDString("上游蓝单", "OmCmplinBillUnAuditAndWriteOffValidator_5", "scmc-mm-mdc"));
                    billNo = stringBuilder.toString();
                }

                // A bill that ends up with no matching entry ids gets no message, even though it
                // matched above.
                if (entryIds == null || entryIds.isEmpty()) {
                    continue;
                }
                // One message is added per flagged entry, and each repeats the same bill number
                // text.
                for (DynamicObject entry : billEntry) {
                    Long entryId = entry.getLong("id");
                    if (entryIds.contains(entryId)) {
                        addMessage(dataEntity,
                            // 放入代表已核销信息
                            String.format(ResManager.loadKDString(
                                "%1$s已对账开票，无法进行以下操作：1、入库红冲核销（包括自动核销、手工核销）；2、入库红冲反核销；3、单据反审核。",
                                "OmCmplinBillUnAuditAndWriteOffValidator_0", "scmc-mm-mdc"), billNo));
                    }
                }

            }
        }
    }

    /**
     * 获取分录id
     * 
     * @param reconciliation 对账单
     * @param verifyBillIds 核销关联单据id
     * @param billId 当前单据id
     * @return 分录id
     */
    private List<Long> getEntryIds(Map<Long, List<Long>> reconciliation, Set<Long> verifyBillIds, Long billId) {
        // The result is the bill's own reconciled entries plus its entries that
        // `verifyBillEntryMapping` links to reconciled entries of its linked bills. For example,
        // linked bill V reconciled with [v1] and mapping {c1:{v1}, v1:{c1}} gives c1. Order is
        // lost through the set.
        List<Long> entryIds = reconciliation.get(billId);
        if (verifyBillIds.isEmpty()) {
            return entryIds;
        }
        Set<Long> verifyEntryIds = new HashSet<>(8);
        for (Long verifyBillId : verifyBillIds) {
            List<Long> entryIdList = reconciliation.get(verifyBillId);
            // `verifyBillIds` comes from `checkVerifyBill`, which keeps only ids that are keys of
            // `reconciliation`. So each lookup reads an entry list the service returned.
            verifyEntryIds.addAll(entryIdList);
        }
        Set<Long> currentEntryIds = new HashSet<>(8);
        // 通过分录映射找出与已对账关联分录对应的当前分录
        for (Long verifyEntryId : verifyEntryIds) {
            Set<Map.Entry<Long, Set<Long>>> entries = verifyBillEntryMapping.entrySet();
            // Every key whose linked-entry set holds the reconciled entry is collected. Because
            // the mapping has both directions, this finds entries on the current bill side.
            for (Map.Entry<Long, Set<Long>> entry : entries) {
                Set<Long> value = entry.getValue();
                if (value.contains(verifyEntryId)) {
                    currentEntryIds.add(entry.getKey());
                }
            }
        }
        if (entryIds != null) {
            currentEntryIds.addAll(entryIds);
        }
        return new ArrayList<>(currentEntryIds);
    }

    /**
     * 检查核销账单
     *
     * @param billIds 单据id
     * @param billId 单据id
     * @return {@link Set}<{@link Long}>
     */
    private Set<Long> checkVerifyBill(Set<Long> billIds, Long billId) {
        // Returns the bill's write-off-linked bills that are also reconciled. The result is an
        // empty set rather than null when there are none.
        Set<Long> verifyBillIds = verifyBillMapping.get(billId);
        Set<Long> ids = new HashSet<>(8);
        if (verifyBillIds == null || verifyBillIds.isEmpty()) {
            return ids;
        } else {
            for (Long verifyBillId : verifyBillIds) {
                boolean contains = billIds.contains(verifyBillId);
                if (contains) {
                    ids.add(verifyBillId);
                }
            }
            return ids;
        }
    }

    /**
     * 是否为负单,用于判断入库蓝单和红单
     * 
     * @param order 委外完工入库单单据
     * 
     * @return 是否为负单
     */
    private boolean isNegativeBill(DynamicObject order) {

        DynamicObject invscheme = order.getDynamicObject("invscheme");
        if (invscheme == null) {
            // A bill without an inventory scheme is treated as a blue bill.
            return false;
        }
        boolean isNegativeBill = false;
        // The scheme is reloaded with its full selector, so the transceiver type and its
        // `bizdirection` can be read.
        invscheme = BusinessDataServiceHelper.loadSingleFromCache(invscheme.getPkValue(), "im_invscheme",
            InvSchemeConst.getAllSelector());
        DynamicObject transceiverType = invscheme.getDynamicObject("transceivertype");
        // 获取收发类别中的业务方向
        String bizdirection = transceiverType.getString("bizdirection");
        // Only `bizdirection` "1" marks the bill as red. Every other value, including null, counts
        // as blue.
        if ("1".equals(bizdirection)) {
            isNegativeBill = true;
        }
        return isNegativeBill;
    }
}
