/*
 * Blocks a manual unaudit of a bill whose entry rows were created by an allocation push from
 * im_mdc_backdifshare. Each such row gets one error naming its 1-based row number.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 手工反审核时校验分录是否由分摊下推生成，有则不允许反审核
 */
public class MFTDiffshareValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = getOperateKey();
        // Other operations pass unchecked, and the ismanual option only has to be present; its
        // value is not read.
        if("unaudit".equals(operate) && getOption().containsVariable("ismanual")) {
            checkDiffshare();
        }
    }

    private void checkDiffshare() {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                if("im_mdc_backdifshare".equals(entryObj.getString("srcbillentity"))){
                    String errorMessage =
                            String.format(
                                    ResManager.loadKDString("第%s行分录是分摊下推，不允许手工反审核。", "MFTDiffshareValidator_0", "scmc-mm-mdc", new Object[0]),j + 1);
                    this.addErrorMessage(dataEntities[i], errorMessage);
                }
            }
        }

    }
}
