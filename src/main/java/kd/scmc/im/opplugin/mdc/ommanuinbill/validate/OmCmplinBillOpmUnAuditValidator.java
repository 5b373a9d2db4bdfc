/*
 * Guards unaudit of bills whose bill type number is `im_mdc_omcmplinbill_OPM_S`. It uses the BOTP
 * tracker to find the `pur_instock` bills generated from them and asks the purchase service to
 * unaudit and delete those receipts. If the service reports failure or the call throws, every
 * selected bill of that type gets a validation error. Other operations and other bill types pass
 * without checks.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 完工入库单协同工厂已做协同业务
 *
 * @描述 完工入库单协同工厂已做协同业务进行校验
 */
public class OmCmplinBillOpmUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only the unaudit key is checked; every other operation returns without adding messages.
        if ("unaudit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.dataEntities;
            List<Long> ids = new ArrayList<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                String number = bill.getString("billtype.number");
                // Bills of other types are left out of both the tracker lookup and any error.
                if ("im_mdc_omcmplinbill_OPM_S".equals(number)) {
                    Long id = (Long)bill.getPkValue();
                    ids.add(id);
                }
            }
            // The tracker result is keyed by target entity name. An empty or null result means
            // nothing was generated downstream, so the unaudit may go on.
            Map<String, HashSet<Long>> ordersMap =
                    BFTrackerServiceHelper.findTargetBills("im_mdc_omcmplinbill", ids.toArray(new Long[0]));
            if (ordersMap == null || ordersMap.size() == 0) {
                return;
            }
            // Only purchase receipts are handed to the service; targets of any other entity are
            // ignored here.
            Set<Long> orders = ordersMap.get("pur_instock");
            if (orders == null || orders.size() == 0) {
                return;
            }
            Map<String, Object> param = new HashMap<>(2);
            // The service gets the receipt ids as a list and the entity name in one parameter map.
            param.put("ids", new ArrayList<>(orders));
            param.put("entityName", "pur_instock");
            try {
                Map<String, Object> result =
                    (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                        "unAuditAndDeleteBill", new Object[] {param});
                Boolean success = (Boolean)result.get("success");
                if (!success) {
                    // The failure message is attached to every collected bill of the batch,
                    // since the result does not say which bill the receipts belong to.
                    addErrorMessages(dataEntities, ids, String.format(
                        ResManager.loadKDString("存在协同入库/协同退货单据，反审核失败。", "OmCmplinBillOpmUnAuditValidator_0", "scmc-mm-mdc")));
                }

            } catch (Exception ex) {
                // Any exception from the remote call becomes a validation error on every collected
                // bill instead of propagating.
                addErrorMessages(
                    dataEntities, ids,
                    ResManager.loadKDString("调用供应商协同提供的确认是否反审核接口失败, 请稍后重试",
                        "OmCmplinBillOpmUnAuditValidator_1", "scmc-mm-mdc"));
            }
        }
    }

    /** Adds the message to each of the bills whose id was collected. */
    private void addErrorMessages(ExtendedDataEntity[] dataEntities, List<Long> ids, String message) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The match uses `Long` equality against the bill's primary key, which was cast to
            // `Long` when `ids` was built.
            if (ids.contains(dataEntity.getDataEntity().getPkValue())) {
                addErrorMessage(dataEntity, message);
            }
        }
    }

}
