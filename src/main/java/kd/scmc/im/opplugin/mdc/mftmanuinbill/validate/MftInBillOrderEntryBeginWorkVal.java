/*
 * Checks, for every entry row of the completion inbound bills under validation, that the
 * production work order line it carries has task status B, C or D. A first pass gathers the work
 * order line IDs of all rows into a set. One query then reads each line's task status into an
 * ID-to-status map. A second pass over the same rows adds an error to the bill for each row whose
 * mapped status is outside the accepted set.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MftInBillOrderEntryBeginWorkVal extends AbstractValidator {

    /**
     * 校验完工入库单对应的生产工单行任务状态为开工/部分完工/完工。
     */
    @Override
    public void validate() {
        // 开工/部分完工/完工状态集合
        Set<String> orderEntryPassTaskStatusSet = new HashSet<>(16);
        orderEntryPassTaskStatusSet.add("B");
        orderEntryPassTaskStatusSet.add("C");
        orderEntryPassTaskStatusSet.add("D");
        // 获取entity实体
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // 收集完工入库单的生产工单行ID集合；entryIds会重复
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObjectCollection billEntrys = dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                orderEntryIdSet.add(billEntry.getLong("manuentryid"));
            }
        }

        Map<Long, String> orderEntryTaskStatusMap = new HashMap<>(16);
        // Skips the query when no bill has entry rows; the second pass then has no rows to check.
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            // 获取对应的生产工单数据 目标实体
            String entity = GetEntityNameHelper.getOrderEntityName(dataEntities);
            // 生产工单的分录id和任务状态构成 生产工单行ID:工单行状态结构
            String algoKey = "queryOrderEntryStatus";
            String selectFields = "treeentryentity.id,treeentryentity.taskstatus";
            // The in filter uses the deduplicated set, so a line shared by several rows is fetched
            // once and all statuses come back in a single query.
            QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIdSet);
            // The try-with-resources block closes the DataSet even if reading a row fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[] {filter},
                    "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    orderEntryTaskStatusMap.put(row.getLong("treeentryentity.id"),
                            row.getString("treeentryentity.taskstatus"));
                }
            }
        }
        // 循环遍历每个完工入库单
        for (int i = 0; i < dataEntities.length; i++) {
            // 当前行的入库单信息
            DynamicObjectCollection billEntrys = dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                Long manuEntryId = billEntry.getLong("manuentryid");// 生产入库单上携带的生产工单行ID
                // A row whose line was not returned by the query maps to null, which the HashSet
                // does not contain, so it is reported too; for example status A or a missing line
                // both fail, while status C passes.
                if (!orderEntryPassTaskStatusSet.contains(orderEntryTaskStatusMap.get(manuEntryId))) {
                    String info = String.format(ResManager.loadKDString("完工入库单第%1$s行对应的生产工单行的任务状态不为开工/部分完工/完工。",
                            "MftInBillOrderEntryBeginWorkVal_0",
                            "scmc-mm-mdc", new Object[0]), billEntry.getString("seq"));
                    // Errors are added to the bill rather than thrown, so every failing row of
                    // every bill is reported in one run.
                    this.addErrorMessage(dataEntities[i], info);
                }
            }
        }
    }
}
