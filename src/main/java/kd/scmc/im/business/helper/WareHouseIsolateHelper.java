/*
 * Lists the warehouses a user operates within the given organizations, drawn from warehouse setups
 * with start status "B".
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库隔离：用户在组织下可用的仓库
 */
public class WareHouseIsolateHelper {

    /**
     * 组织仓库设置（im_warehousesetup）中服务状态为启用、且仓管员分录（operatorentry.operator）含该用户的仓库
     */
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(long userId, List<Long> orgIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("startstatus", "=", "B"));
        filter.and(new QFilter("operatorentry.operator", "=", userId));
        // Only the warehouse field is loaded, since nothing else of the setup is used.
        DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "warehouse", filter.toArray());
        List<DynamicObject> warehouses = new ArrayList<>(setups.length);
        for (DynamicObject setup : setups) {
            DynamicObject warehouse = setup.getDynamicObject("warehouse");
            // Setups without a warehouse are skipped. The contains check keeps an equal warehouse
            // object from being listed twice. The list follows the order setups were loaded.
            if (warehouse != null && !warehouses.contains(warehouse)) {
                warehouses.add(warehouse);
            }
        }
        return warehouses;
    }
}
