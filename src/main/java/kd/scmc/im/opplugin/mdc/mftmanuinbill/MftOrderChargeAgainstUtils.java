/*
 * A static helper that turns an operation on inbound bills into ischargeoffed flags. Per entity,
 * it gathers the bill ids to flag and the value to set, then saves those bills. After that it
 * calls MftOrderCalWriteUtils.updateMftEndworktime for the production orders referenced by the
 * handled bills, so the flags are saved before the recalculation runs.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

/**
 * 生产入库单冲销后的工单计算
 */
public class MftOrderChargeAgainstUtils {
    private static final Log logger = LogFactory.getLog(MftOrderChargeAgainstUtils.class);

    /**
     * 计算工单冲销：冲销（chargeagainst）时被冲销的入库单标记为已冲销；冲销单（ischargeoff）审核时其来源入库单
     * 标记为已冲销，反审核时取消标记。有单据变化时，重算相关生产工单分录的完工时间（已冲销的入库单不再参与）。
     * 其他操作不处理。
     */
    public static void calMftChargeAgainst(String opKey, List<ExtendedDataEntity> selectedRows, String productiondomain) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // 单据标识 -> (单据id -> 是否已冲销)
        Map<String, Map<Long, Boolean>> marks = new HashMap<>(4);
        // Filled from every handled bill's entries, including charge-off bills whose entries name
        // no matching source; id 0 is removed before recalculation.
        Set<Long> orderIds = new HashSet<>(16);
        for (ExtendedDataEntity row : selectedRows) {
            DynamicObject bill = row.getDataEntity();
            String entity = bill.getDataEntityType().getName();
            if ("chargeagainst".equals(opKey)) {
                marks.computeIfAbsent(entity, k -> new HashMap<>(16)).put(bill.getLong("id"), Boolean.TRUE);
            } else if (("audit".equals(opKey) || "unaudit".equals(opKey)) && bill.getBoolean("ischargeoff")) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    // Only sources of the same entity as the charge-off bill, with a non-zero id,
                    // are flagged. Audit sets true and unaudit sets false; for example, unaudit of
                    // a charge-off bill whose entries point to bill 100 clears the flag on bill
                    // 100.
                    if (entity.equals(entry.getString("srcbillentity")) && entry.getLong("srcbillid") != 0L) {
                        marks.computeIfAbsent(entity, k -> new HashMap<>(16)).put(entry.getLong("srcbillid"),
                                "audit".equals(opKey));
                    }
                }
            } else {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                orderIds.add(entry.getLong("manubillid"));
            }
        }
        // If nothing was flagged, as with audit of a charge-off bill that has no matching source,
        // orders are not recalculated either.
        if (marks.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<Long, Boolean>> mark : marks.entrySet()) {
            List<DynamicObject> changed = new ArrayList<>(16);
            for (Map.Entry<Long, Boolean> billMark : mark.getValue().entrySet()) {
                // Each flagged bill is reloaded by id, so the flag is written onto stored data;
                // ids that are no longer found are skipped.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billMark.getKey(), mark.getKey());
                if (bill != null) {
                    bill.set("ischargeoffed", billMark.getValue());
                    changed.add(bill);
                }
            }
            logger.info("calMftChargeAgainst---" + opKey + "---" + mark.getKey() + "---" + mark.getValue());
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        orderIds.remove(0L);
        MftOrderCalWriteUtils.updateMftEndworktime(orderIds, GetEntityNameHelper.getOrderEntityName(productiondomain));
    }
}
