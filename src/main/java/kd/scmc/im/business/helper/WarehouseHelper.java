/*
 * Queries warehouses by id. One method maps warehouses to their location ids; the other lists
 * warehouses set up for an organization with start status "B".
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库相关查询
 */
public class WarehouseHelper {

    /**
     * 仓库及其下的仓位id：按仓库id分组，未设仓位的仓库对应空列表
     */
    public static Map<Object, List<Long>> getWarehouseAndLocationIds(Set<Object> warehouseIds) {
        Map<Object, List<Long>> result = new HashMap<>(16);
        if (warehouseIds == null || warehouseIds.isEmpty()) {
            // An empty or null id set returns an empty map without querying.
            return result;
        }
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id,entryentity.location",
                new QFilter[] { new QFilter("id", "in", warehouseIds) });
        for (DynamicObject warehouse : warehouses) {
            List<Long> locationIds = new ArrayList<>(16);
            for (DynamicObject entry : warehouse.getDynamicObjectCollection("entryentity")) {
                DynamicObject location = entry.getDynamicObject("location");
                if (location != null) {
                    // Rows without a location are left out. A warehouse whose rows all lack one
                    // maps to an empty list.
                    locationIds.add(location.getLong("id"));
                }
            }
            // Keyed by primary key value; requested ids that load no warehouse get no entry.
            result.put(warehouse.getPkValue(), locationIds);
        }
        return result;
    }

    /**
     * 库存组织下服务状态为启用的仓库id（组织仓库设置im_warehousesetup）
     */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        // Same start status filter as the user-scoped warehouse lookup, but without the operator
        // condition.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("startstatus", "=", "B"));
        DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "warehouse", filter.toArray());
        List<Long> ids = new ArrayList<>(setups.length);
        for (DynamicObject setup : setups) {
            DynamicObject warehouse = setup.getDynamicObject("warehouse");
            if (warehouse != null) {
                // Duplicates are kept if two setups name the same warehouse.
                ids.add(warehouse.getLong("id"));
            }
        }
        return ids.toArray(new Long[0]);
    }
}
