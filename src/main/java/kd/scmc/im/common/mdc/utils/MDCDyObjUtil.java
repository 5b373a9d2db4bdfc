/*
 * Turns a base-data field value of any shape into a Long id, with null, a missing primary key and
 * blank text all giving 0.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值工具
 */
public class MDCDyObjUtil {

    /**
     * 取基础资料字段的内码：值为动态对象时取其主键，为数值或数字文本时直接转换，为空时返回0
     */
    public static Long getDyObjId(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof DynamicObject) {
            Object pk = ((DynamicObject) obj).getPkValue();
            return pk == null ? 0L : Long.valueOf(pk.toString());
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String text = obj.toString().trim();
        // Non-numeric text such as "12a" makes Long.valueOf throw NumberFormatException.
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }
}
