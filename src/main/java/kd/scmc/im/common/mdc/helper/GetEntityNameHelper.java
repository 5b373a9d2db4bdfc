/*
 * Chooses between the pom_ and prop_ forms of the order and stock entity names based on a
 * production domain value. Code E selects prop_mftorder or prop_mftstock. Any other value,
 * including null or a null or empty array, selects pom_mftorder or pom_mftstock. The array
 * overloads read productiondomain from the first element only, so every element is taken to share
 * that domain.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class GetEntityNameHelper {
    /**
     * Compared case-insensitively, so lowercase e matches too.
     */
    private static final String LCSC = "E";
    private static final String POM_MFTORDER = "pom_mftorder";
    private static final String PROP_MFTORDER = "prop_mftorder";
    private static final String POM_MFTSTOCK = "pom_mftstock";
    private static final String PROP_MFTSTOCK = "prop_mftstock";
    private static final String PRODUCTIONDOMAIN = "productiondomain";

    /**
     * 根据生产域判断是取pom生产订单还是LCSC生产订单
     * @return orderEntityName
     */
    public static String getOrderEntityName(String productiondomain) {
        String orderEntityName = POM_MFTORDER;
        // equalsIgnoreCase is called on the constant, so a null argument just compares false and
        // gives pom_mftorder.
        if (LCSC.equalsIgnoreCase(productiondomain)) {
            orderEntityName = PROP_MFTORDER;
        }
        return orderEntityName;
    }

    /**
     * 根据生产域判断是取pom生产订单还是LCSC生产订单
     * @return orderEntityName
     */
    public static String getOrderEntityName(ExtendedDataEntity[] dataEntities) {
        String orderEntityName = POM_MFTORDER;
        if (dataEntities != null && dataEntities.length > 0) {
            // Reads only the first entity's productiondomain, reaching the DynamicObject through
            // getDataEntity.
            if (LCSC.equalsIgnoreCase(dataEntities[0].getDataEntity().getString(PRODUCTIONDOMAIN))) {
                orderEntityName = PROP_MFTORDER;
            }
        }
        return orderEntityName;
    }

    /**
     * 根据生产域判断是取pom生产订单还是LCSC生产订单
     * @return orderEntityName
     */
    public static String getOrderEntityName(DynamicObject[] dataEntities) {
        String orderEntityName = POM_MFTORDER;
        if (dataEntities != null && dataEntities.length > 0) {
            // Same rule as the ExtendedDataEntity overload, but the field is read directly from
            // the first DynamicObject.
            if (LCSC.equalsIgnoreCase(dataEntities[0].getString(PRODUCTIONDOMAIN))) {
                orderEntityName = PROP_MFTORDER;
            }
        }
        return orderEntityName;
    }

    /**
     * 根据生产域判断是取pom生产工单还是LCSC生产工单
     * @return stockEntityName
     */
    public static String getStockEntityName(String productiondomain) {
        String stockEntityName = POM_MFTSTOCK;
        if (LCSC.equalsIgnoreCase(productiondomain)) {
            stockEntityName = PROP_MFTSTOCK;
        }
        return stockEntityName;
    }

    /**
     * 根据生产域判断是取pom生产工单还是LCSC生产工单
     * @return stockEntityName
     */
    public static String getStockEntityName(ExtendedDataEntity[] dataEntities) {
        String stockEntityName = POM_MFTSTOCK;
        if (dataEntities != null && dataEntities.length > 0) {
            // Mirrors the order-name check, giving prop_mftstock when the first entity's domain is
            // E.
            if (LCSC.equalsIgnoreCase(dataEntities[0].getDataEntity().getString(PRODUCTIONDOMAIN))) {
                stockEntityName = PROP_MFTSTOCK;
            }
        }
        return stockEntityName;
    }
}
