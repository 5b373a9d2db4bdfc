/*
 * Loads the multi-measure-unit records of one material.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位
 */
public class MeasureUnitUtils {

    private MeasureUnitUtils() {
    }

    /**
     * 物料的多计量单位（bd_multimeasureunit，measureunitid为单位）
     */
    public static DynamicObject[] getMeasureUnit(Long materialId) {
        // Only materialid and measureunitid are selected, so other properties of the returned
        // objects are not loaded.
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid",
                new QFilter[] { new QFilter("materialid", "=", materialId) });
    }
}
