/*
 * Guards computed quantities against the field's storage limit by throwing a business exception
 * that names the field and value.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

/**
 * 数值校验
 */
public class BigDecimalUtils {
    /** 数量字段整数部分最多13位 */
    private static final BigDecimal MAX = new BigDecimal("10000000000000");

    private BigDecimalUtils() {
    }

    /**
     * 计算结果超出字段可存的范围时报错
     */
    public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String field) {
        // The bound applies to the absolute value and is inclusive: 9999999999999.99 passes,
        // -10000000000000 throws, and null passes.
        if (value != null && value.abs().compareTo(MAX) >= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的值%2$s超出了允许的范围，请修改数量或单位。",
                    "BigDecimalUtils_0", "scmc-im-common", new Object[0]), field, value.toPlainString()));
        }
    }
}
