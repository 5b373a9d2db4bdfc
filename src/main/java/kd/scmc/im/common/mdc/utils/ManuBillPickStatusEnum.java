/*
 * Maps each pick status of a production order entry to the one-letter code, A to D, that is kept
 * in the data.
 */
package kd.scmc.im.common.mdc.utils;

/**
 * 生产订单分录拣配状态
 */
public enum ManuBillPickStatusEnum {
    // 未领料
    NOPICK("A"),
    // 部分领料
    SOMEPICK("B"),
    // 全部领料
    ALLPICK("C"),
    // 超额领料
    MOREPICK("D");

    private final String value;

    ManuBillPickStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 拣配状态值
     */
    public String getValue() {
        return value;
    }
}
