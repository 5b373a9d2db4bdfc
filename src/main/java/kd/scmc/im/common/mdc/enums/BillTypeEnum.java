/*
 * Lists the manufacturing issue, return and receipt bill types by form id. getValue returns a
 * localized display name for a form id through a chain of comparisons.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生产及委外领料出库单据类型：单据标识及名称
 */
public enum BillTypeEnum {
    // 生产领料单
    PRO_ORDER("im_mdc_mftproorder"),
    // 生产补料单
    FEED_ORDER("im_mdc_mftfeedorder"),
    // 生产退料单
    RETURN_ORDER("im_mdc_mftreturnorder"),
    // 委外领料出库单
    OM_OUT_BILL("im_mdc_omoutbill"),
    // 委外退料单
    OM_RETURN_BILL("im_mdc_omreturnbill"),
    // 完工入库单
    MFT_MANU_IN_BILL("im_mdc_mftmanuinbill"),
    // 完工退库单
    MFT_RETURN_BILL("im_mdc_mftreturnbill");

    /**
     * Form id of the bill type. It is separate from the enum's name() and from the display name
     * getValue returns.
     */
    private final String name;

    BillTypeEnum(String name) {
        this.name = name;
    }

    /**
     * 单据标识
     */
    public String getName() {
        return name;
    }

    /**
     * 根据单据标识获取单据名称，其他单据返回空串
     */
    public static String getValue(String name) {
        // The comparisons are called on the constants, so a null argument falls through to the
        // empty string instead of throwing. Each display name is loaded through ResManager under
        // its resource id in scmc-mm-mdc.
        if (PRO_ORDER.name.equals(name)) {
            return ResManager.loadKDString("生产领料单", "BillTypeEnum_0", "scmc-mm-mdc");
        } else if (FEED_ORDER.name.equals(name)) {
            return ResManager.loadKDString("生产补料单", "BillTypeEnum_1", "scmc-mm-mdc");
        } else if (RETURN_ORDER.name.equals(name)) {
            return ResManager.loadKDString("生产退料单", "BillTypeEnum_2", "scmc-mm-mdc");
        } else if (OM_OUT_BILL.name.equals(name)) {
            return ResManager.loadKDString("委外领料出库单", "BillTypeEnum_3", "scmc-mm-mdc");
        } else if (OM_RETURN_BILL.name.equals(name)) {
            return ResManager.loadKDString("委外退料单", "BillTypeEnum_4", "scmc-mm-mdc");
        } else if (MFT_MANU_IN_BILL.name.equals(name)) {
            return ResManager.loadKDString("完工入库单", "BillTypeEnum_5", "scmc-mm-mdc");
        } else if (MFT_RETURN_BILL.name.equals(name)) {
            return ResManager.loadKDString("完工退库单", "BillTypeEnum_6", "scmc-mm-mdc");
        }
        return "";
    }
}
