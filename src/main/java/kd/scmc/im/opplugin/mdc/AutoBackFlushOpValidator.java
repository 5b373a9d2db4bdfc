package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 倒冲： 手工倒冲校验插件
 */
public class AutoBackFlushOpValidator extends AbstractValidator {

    /**
     * Acts only on the manual "backflush" operation: the bill must be audited, must not be a
     * charge-off, an im_mdc_ominbill must not have a reverse business direction, and at least one
     * entry must not be fully backflushed (status C).
     */
    @Override
    public void validate() {
        if (!"backflush".equals(this.getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            if (!"C".equals(obj.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据未审核，不允许倒冲。", "AutoBackFlushOpValidator_0", "scmc-mm-mdc"));
            } else if (obj.getBoolean("ischargeoff")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("冲销单据不允许倒冲。", "AutoBackFlushOpValidator_1", "scmc-mm-mdc"));
            } else if ("im_mdc_ominbill".equals(this.getEntityKey())
                    && "1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("库存事务业务方向为反向,不允许倒冲。", "AutoBackFlushOpValidator_2", "scmc-mm-mdc"));
            } else if (!hasEntryToBackFlush(obj)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("没有需要倒冲的数据。", "AutoBackFlushOpValidator_3", "scmc-mm-mdc"));
            }
        }
    }

    private boolean hasEntryToBackFlush(DynamicObject obj) {
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entryCol) {
            if (!"C".equals(entry.getString("backflushstatus"))) {
                return true;
            }
        }
        return false;
    }
}
