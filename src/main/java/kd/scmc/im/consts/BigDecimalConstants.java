/*
 * Shared BigDecimal values: zero, one, one hundred and a thirteen-digit ceiling for amount fields.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class BigDecimalConstants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
    /** 金额字段系统预制最大值 */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999");
}
