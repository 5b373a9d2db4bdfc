/*
 * Builds a new ErrorCode on every call for a price-tax total above the preset maximum, loading its
 * message text through ResManager.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

    /**
     * 价税合计超过系统预制最大值
     */
    public ErrorCode getERROR_MAX_TAX_AMOUNT() {
        return new ErrorCode("ERROR_MAX_TAX_AMOUNT", ResManager.loadKDString(
                "价税合计超过系统预制最大值“9999999999999”，请检查录入相关数据。", "InvBillErrorCode_0", "scmc-im-common"));
    }
}
