/*
 * Maps each discount type to the code stored for it; get returns the constant whose code equals
 * the argument.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率(%) */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 折扣额 */
    DISAMT("C"),
    /** 无 */
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按折扣方式值取枚举，未知值返回null
     */
    public static DiscountTypeEnum get(String value) {
        for (DiscountTypeEnum type : values()) {
            // Every stored code is non-null, so a null argument falls through to the null return.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
