/*
 * Validates an unbackflush request and, in the same pass, reverses the backflush by removing the
 * bills it generated. Bills that pass the checks are grouped by the name of the generated entity.
 * For each group it queries generated bills whose entries point back through srcbillid, unaudits
 * them, and deletes those that unaudited. Any unaudit or delete error is recorded as a validation
 * error on the source bill. Finally, one of three utilities, chosen by the source entity key,
 * updates the backflush status of the group's source entries.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMComponentBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 反倒冲： 反倒冲校验插件
 */
public class UnBackFlushOpValidator extends AbstractValidator {

    private static final String KEY_BILLENTRY = "billentry";

    @Override
    public void validate() {
        // The operation key is read from the option variable opKey rather than from the
        // validator's operate key, and any other value skips everything.
        String operationKey = this.getOption().getVariableValue("opKey");

        if ("unbackflush".equals(operationKey)) {
            // Both maps are keyed by generated-entity name. The first holds source bill ids for
            // the srcbillid query, and the second holds the source entry ids whose backflush
            // status is updated later.
            Map<String, Set<Long>> srcbillidMap = new HashMap(4);
            Map<String, List<Object>> entryIdMap = new HashMap(4);

            for (int i = 0; i < this.dataEntities.length; ++i) {

                DynamicObject obj = this.dataEntities[i].getDataEntity();
                // A reverse-direction im_mdc_omcmplinbill switches the target to
                // im_mdc_omreturnbill. This applies to this bill only.
                String targetName = null;
                // A reverse-direction (bizdirection "1") im_mdc_omcmplinbill looks for its
                // generated bills in im_mdc_omreturnbill. Other bills fall back to the targetname
                // option variable.
                if ("im_mdc_omcmplinbill".equals(this.entityKey) &&
                        "1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                    targetName = "im_mdc_omreturnbill";
                }

                boolean isOminbill = false;
                // For im_mdc_ominbill, a reverse direction is rejected outright before checkBill,
                // so such a bill never reaches the grouping below.
                if ("im_mdc_ominbill".equals(this.getEntityKey())
                        && "1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                    isOminbill = true;
                }

                if (isOminbill) {
                    this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("库存事务业务方向为反向,不允许反倒冲。", "UnBackFlushOpValidator_3", "scmc-mm-mdc"));
                } else if (this.checkBill(this.dataEntities[i])) {

                    if (targetName == null) {
                        targetName = this.getOption().getVariableValue("targetname");
                    }
                    // The primary key is cast to Long, matching the Long srcbillid values it is
                    // compared with later.
                    srcbillidMap.computeIfAbsent(targetName, k -> new HashSet<>(16)).add((Long) obj.getPkValue());
                    List<Object> entryIdList = entryIdMap.computeIfAbsent(targetName, k -> new ArrayList<>(16));
                    DynamicObjectCollection entryCol = (DynamicObjectCollection) obj.get("billentry");
                    Iterator entryIterator = entryCol.iterator();

                    while (entryIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) entryIterator.next();
                        entryIdList.add(entry.getPkValue());
                    }
                }
            }

            for (Map.Entry<String, Set<Long>> targetEntry : srcbillidMap.entrySet()) {
                String targetName = targetEntry.getKey();
                Set<Long> srcbillidSet = targetEntry.getValue();
                List<Object> entryIdList = entryIdMap.get(targetName);

                QFilter qfilter = new QFilter("billentry.srcbillid", "in", srcbillidSet);
                // Each result row is one generated-bill entry, so a bill with several entries
                // appears repeatedly. The set removes duplicate ids, while proInMap keeps the
                // srcbillid of the last row seen for each bill.
                DynamicObjectCollection query = QueryServiceHelper.query(targetName, "id,billentry.srcbillid", new QFilter[]{qfilter});
                Set<Long> unBackFlushidSet = new HashSet(16);
                Map<Long, Long> proInMap = new HashMap(16);
                Map<Long, String> proInErrorMap = new HashMap(16);
                Iterator proIter = query.iterator();

                Long pkValue;
                while (proIter.hasNext()) {
                    DynamicObject proorder = (DynamicObject) proIter.next();
                    Long proId = proorder.getLong("id");
                    pkValue = proorder.getLong("billentry.srcbillid");
                    unBackFlushidSet.add(proId);
                    proInMap.put(proId, pkValue);
                }

                if (!unBackFlushidSet.isEmpty()) {
                    OperateOption option = StockBackFlushUtils.getOperateOption();
                    // Unaudit runs on all matched generated bills at once, using the shared
                    // backflush operate option.
                    OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName, unBackFlushidSet.toArray(), option);

                    String error;
                    if (unAuditResult != null) {
                        error = StockBackFlushUtils.getErrDetail(unAuditResult);
                        List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
                        List<Object> successPkIds = unAuditResult.getSuccessPkIds();
                        // This runs only when some bills failed to unaudit. Each failed id first
                        // gets the summary text from getErrDetail; ids named in the error infos
                        // then get the specific title and message, which overwrite the summary.
                        if (successPkIds.size() < unBackFlushidSet.size()) {
                            Iterator resultIterator = unBackFlushidSet.iterator();

                            Long unBackFlushid;
                            while (resultIterator.hasNext()) {
                                unBackFlushid = (Long) resultIterator.next();
                                if (!successPkIds.contains(unBackFlushid)) {
                                    proInErrorMap.put(proInMap.get(unBackFlushid), error);
                                }
                            }

                            resultIterator = errorInfos.iterator();

                            while (resultIterator.hasNext()) {
                                IOperateInfo errorInfo = (IOperateInfo) resultIterator.next();
                                // A missing pk becomes 0, which has no entry in proInMap, so that
                                // message is stored under a null key and reaches no source bill.
                                unBackFlushid = errorInfo.getPkValue() == null ? 0L : Long.parseLong(errorInfo.getPkValue().toString());
                                error = errorInfo.getTitle() + "," + errorInfo.getMessage();
                                // For im_mdc_ominbill, the detailed reason is replaced by a fixed
                                // message saying the linked simple outsourced requisition bill
                                // failed to unaudit.
                                if ("im_mdc_ominbill".equals(this.getEntityKey())) {
                                    error = ResManager.loadKDString("反倒冲不成功，原因：对应的简单委外领料单反审核不成功。", "UnBackFlushOpValidator_1", "scmc-mm-om", new Object[0]);
                                }

                                proInErrorMap.put(proInMap.get(unBackFlushid), error);
                            }
                        }

                        if (!successPkIds.isEmpty()) {
                            // Only bills that unaudited are deleted. Delete errors are mapped back
                            // to their source bill the same way and overwrite any earlier message
                            // for that bill.
                            OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName, successPkIds.toArray(), option);
                            List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
                            Iterator delErrorIterator = delErrorInfos.iterator();

                            while (delErrorIterator.hasNext()) {
                                IOperateInfo errorInfo = (IOperateInfo) delErrorIterator.next();
                                pkValue = errorInfo.getPkValue() == null ? 0L : Long.parseLong(errorInfo.getPkValue().toString());
                                String delError = errorInfo.getTitle() + "," + errorInfo.getMessage();
                                proInErrorMap.put(proInMap.get(pkValue), delError);
                            }
                        }
                    }

                    // Source bills are matched to errors by primary key. This pass runs once per
                    // target group over every bill of the batch.
                    for (int i = 0; i < this.dataEntities.length; ++i) {
                        DynamicObject obj = this.dataEntities[i].getDataEntity();
                        if (proInErrorMap.get(obj.getPkValue()) != null) {
                            String errorMessage = proInErrorMap.get(obj.getPkValue());
                            this.addErrorMessage(this.dataEntities[i], errorMessage);
                        }
                    }
                }

                // This update runs for every group, whether or not unaudit and delete reported
                // errors, and also when no generated bill was found.
                String entityName = this.entityKey;
                if (StringUtils.equals("im_mdc_omcmplinbill", entityName)) {
                    OMStockBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
                } else if (StringUtils.equals("im_mdc_ominbill", entityName)) {
                    OMComponentBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
                } else {
                    AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
                }

            }
        }
    }

    /**
     * Returns false, and adds a "nothing to unbackflush" error, when any entry has backflushstatus
     * "D". One such entry blocks the whole bill, while a bill with no entries passes.
     */
    private boolean checkBill(ExtendedDataEntity extendedDataEntity) {
        DynamicObject obj = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryCol = (DynamicObjectCollection) obj.get("billentry");
        boolean isNeedUnbackflush = true;

        for (int i = 0; i < entryCol.size(); ++i) {
            DynamicObject entryObj = entryCol.get(i);
            if ("D".equals(entryObj.get("backflushstatus").toString())) {
                isNeedUnbackflush = false;
            }
        }

        if (!isNeedUnbackflush) {
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有需要反倒冲的数据。", "UnBackFlushOpValidator_2", "scmc-mm-mdc", new Object[0])));
        }

        return isNeedUnbackflush;
    }
}
