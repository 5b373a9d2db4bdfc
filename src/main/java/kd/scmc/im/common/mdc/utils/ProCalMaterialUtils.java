/*
 * Maps the order entries behind warehousing lines to the main-product entries that kit counts are
 * computed on. It reads every tree entry of the given orders, keeps those listed in orderEntryIds,
 * and returns, as text, each kept entry's own id when it is a main product or has no parent,
 * otherwise its parent's id.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计算领料套数相关工具
 */
public class ProCalMaterialUtils {

    /** 主产品 */
    private static final String MAIN_PRODUCT = "C";

    /**
     * 取需计算领料套数的订单分录：主产品分录取自身，联副产品分录取其所属的主产品分录；
     * 不在这些订单中的分录不计算
     *
     * @param orderIds      订单id
     * @param orderEntryIds 入库单关联的订单分录id
     * @param orderEntity   订单实体
     * @return 订单主产品分录id
     */
    public static Set<String> getMftOrderEntryids(Set<String> orderIds, Set<String> orderEntryIds, String orderEntity) {
        Set<String> result = new HashSet<>(16);
        if (orderIds == null || orderIds.isEmpty() || orderEntryIds == null || orderEntryIds.isEmpty()) {
            return result;
        }
        // Order ids arrive as text and are converted to Long; non-numeric text throws.
        QFilter filter = new QFilter("id", "in", orderIds.stream().map(Long::valueOf).collect(Collectors.toSet()));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getMftOrderEntryids", orderEntity,
                "treeentryentity.id,treeentryentity.pid,treeentryentity.producttype", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entryId = row.getString("treeentryentity.id");
                if (!orderEntryIds.contains(entryId)) {
                    continue;
                }
                Long pid = row.getLong("treeentryentity.pid");
                // E.g. co-product entry 502 with pid 501 adds "501"; being a set, the result holds
                // that id once even when the main entry is also listed.
                if (MAIN_PRODUCT.equals(row.getString("treeentryentity.producttype")) || pid == null || pid == 0L) {
                    result.add(entryId);
                } else {
                    result.add(String.valueOf(pid));
                }
            }
        }
        return result;
    }
}
