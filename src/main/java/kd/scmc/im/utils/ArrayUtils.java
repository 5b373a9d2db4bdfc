/*
 * Indexes dynamic objects by the value of one field.
 */
package kd.scmc.im.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * 按对象的某个字段值（可为带点的路径）建立映射，值为空的对象不收录，字段值相同时后者覆盖前者
     */
    public static Map<Object, DynamicObject> getDynamicObjectMap(String key, DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new HashMap<>(objs == null ? 0 : objs.length);
        if (objs == null) {
            return map;
        }
        for (DynamicObject obj : objs) {
            Object value = obj.get(key);
            // A reference field is keyed by its primary key, so callers look objects up by the
            // referenced id, not by the referenced object.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                map.put(value, obj);
            }
        }
        return map;
    }
}
