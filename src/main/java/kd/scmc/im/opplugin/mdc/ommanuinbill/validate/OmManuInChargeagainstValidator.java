/*
 * Blocks the chargeagainst operation for bills that are not in status C, are themselves reversal
 * bills (ischargeoff) or have already been reversed (ischargeoffed). Other operation keys return
 * before any bill is read. The checks run in that order as an else-if chain, so each bill gets at
 * most one message: an unaudited reversal bill reports only the status error.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 委外完工入库单冲销状态校验：只有已审核、非冲销且未被冲销的单据才能冲销
 */
public class OmManuInChargeagainstValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"chargeagainst".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据未审核，不允许冲销。",
                        "OmManuInChargeagainstValidator_0", "scmc-mm-mdc"));
            } else if (bill.getBoolean("ischargeoff")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("冲销单据不允许再冲销。",
                        "OmManuInChargeagainstValidator_1", "scmc-mm-mdc"));
            } else if (bill.getBoolean("ischargeoffed")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已被冲销，不允许重复冲销。",
                        "OmManuInChargeagainstValidator_2", "scmc-mm-mdc"));
            }
        }
    }
}
