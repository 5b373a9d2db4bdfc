/*
 * Maps change-log entry fields to the query fields of the production work order they copy. Keys
 * that end in .name read the name of the referenced department, warehouse or location instead of
 * its id.
 */
package kd.scmc.im.common.mdc.consts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生产工单变更日志（pom_xmftorderlog）分录字段与生产工单字段的对应关系
 */
public class XMftOrderChangeLogConsts {

    /**
     * 变更日志分录字段 -> 生产工单字段（查询字段标识）
     */
    public static Map<String, String> getXMFTLogMap() {
        // A new LinkedHashMap is built on each call, so callers may change it without affecting
        // others, and iteration follows insertion order.
        Map<String, String> map = new LinkedHashMap<>(32);
        map.put("orderid", "id");
        map.put("orderno", "billno");
        map.put("orderstatus", "billstatus");
        map.put("orderentryid", "treeentryentity.id");
        map.put("orderentryseq", "treeentryentity.seq");
        map.put("producttype", "treeentryentity.producttype");
        map.put("material", "treeentryentity.material");
        map.put("baseqty", "treeentryentity.baseqty");
        map.put("qty", "treeentryentity.qty");
        map.put("planpreparetime", "treeentryentity.planpreparetime");
        map.put("planbegintime", "treeentryentity.planbegintime");
        map.put("planendtime", "treeentryentity.planendtime");
        map.put("inwardept", "treeentryentity.inwardept.name");
        map.put("warehouse", "treeentryentity.warehouse.name");
        map.put("location", "treeentryentity.location.name");
        map.put("iscontrolqty", "treeentryentity.iscontrolqty");
        map.put("rcvinhighlimit", "treeentryentity.rcvinhighlimit");
        map.put("rcvinlowlimit", "treeentryentity.rcvinlowlimit");
        map.put("batchno", "treeentryentity.batchno");
        return map;
    }
}
