/*
 * Checks completion inbound bills of model type B before generating process reports or reversing
 * approval. Entry ids from all such bills are gathered once. Two lookups then map the summary
 * entry ids of process report bills and of report resource adjustment bills to the inbound entry
 * ids they reference. For generatereport, header rules (not a charge-off, not charged off, status
 * C, forward direction) reject a whole bill before its lines are checked. For both operations,
 * each remaining line is then checked against the two lookups.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 生产完工入库单生成汇报工序汇报和反审核校验器
 */
public class OmCmplInBillGenerateReportValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Records the batch size in the option variable num for every operation, including those
        // that return just below.
        getOption().setVariableValue("num", String.valueOf(dataEntities.length));
        String operate = getOperateKey();
        Set<String > operates = Sets.newHashSet("generatereport", "unaudit");
        if(!operates.contains(operate)){
            return;
        }
        // One set across all type B bills lets each query run once for the whole batch.
        Set<Long > entryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            if(!"B".equals(dataEntity.getString("modeltype"))){
                continue;
            }
            DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
            entryIds.addAll(billEntry.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        // 汇报单分录id，入库单分录id
        Map<Long, Long> sfc_processreportbill = querySfcReportByEntryId(entryIds, "sfc_processreportbill");
        // 查询关联的汇报资源调整单
        Map<Long, Long> sfc_reportresource_adjust = MftReqOutBillUtil.querySfcReportByEntryId(entryIds, "sfc_reportresource_adjust");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            // 库存事务的业务方向：0-正向，1-逆向
            String direction = dataEntity.getString("invscheme.bizdirection");
            if(!"B".equals(dataEntity.getString("modeltype"))){
                continue;
            }
            // Header rules run in order, and the first one that fails adds one error and skips the
            // bill's line checks; none of them applies to unaudit.
            if("generatereport".equals(operate) && dataEntity.getBoolean("ischargeoff")){
                String msg = String.format(ResManager.loadKDString("已冲销单据不允许生成工序汇报。", "OmCmplInBillGenerateReportValidator_4", "scmc-mm-mdc"));
                addErrorMessage(dataEntities[i], msg);
                continue;
            }else if("generatereport".equals(operate) && dataEntity.getBoolean("ischargeoffed")){
                String msg = String.format(ResManager.loadKDString("已被冲销单据不允许生成工序汇报。", "OmCmplInBillGenerateReportValidator_5", "scmc-mm-mdc"));
                addErrorMessage(dataEntities[i], msg);
                continue;
            }
            if("generatereport".equals(operate) && !"C".equals(dataEntity.getString("billstatus"))){
                String msg = String.format(ResManager.loadKDString("单据状态必须为已审核才能执行生成工序汇报。", "OmCmplInBillGenerateReportValidator_0", "scmc-mm-mdc"));
                addErrorMessage(dataEntities[i], msg);
                continue;
            }
            if("generatereport".equals(operate) && !"0".equals(direction)){
                String msg = String.format(ResManager.loadKDString("业务方向必须为正向才能执行生成工序汇报。", "OmCmplInBillGenerateReportValidator_3", "scmc-mm-mdc"));
                addErrorMessage(dataEntities[i], msg);
                continue;
            }
            DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
            for(int j=0; j<billEntry.size(); j++){
                // Example: an already reported first line (j = 0) yields the row-1 message; the
                // else branch is reached when the line has no such report or the operation is
                // unaudit.
                if("generatereport".equals(operate) && sfc_processreportbill.containsValue(billEntry.get(j).getLong("id"))) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行已生成汇报单，无需生成。", "OmCmplInBillGenerateReportValidator_1", "scmc-mm-mdc"), j + 1);
                    addErrorMessage(dataEntities[i], msg);
                }else if(BigDecimal.ZERO.compareTo(billEntry.get(j).getBigDecimal("baseqty"))>0 &&
                        sfc_reportresource_adjust.containsValue(billEntry.get(j).getLong("id"))){
                    String msg = String.format(ResManager.loadKDString("第%1$s行存在汇报资源调整单不允许%2$s。", "OmCmplInBillGenerateReportValidator_2", "scmc-mm-mdc"), j + 1,OperateEnum.getValue(operate));
                    addErrorMessage(dataEntities[i], msg);
                }
            }
        }
    }

    /**
     * Returns a map from summary entry id to inbound entry id, or an empty map without querying
     * when no ids are given.
     */
    private Map<Long, Long> querySfcReportByEntryId(Set<Long> entryIds,String entity){
        Map<Long, Long> map = new HashMap<>(256);
        if(CollectionUtils.isEmpty(entryIds)){
            return map;
        }
        QFilter qFilter = new QFilter("sumentry.manuinbillentryid", "in", entryIds);
        String algoKey = "querySfcReportByEntryId";
        // 说明：如果是工序汇报单,加上已冲销和已被冲销的过滤项
        if("sfc_processreportbill".equals(entity)){
            // For process report bills the filter is rebuilt with the ids as strings and narrowed
            // to rows that are neither charge-offs nor charged off; other entities keep the Long
            // filter without those conditions.
            qFilter = new QFilter("sumentry.manuinbillentryid", "in", entryIds.stream().map(String::valueOf).collect(Collectors.toSet()));
            // 过滤已冲销、已被冲销的汇报单
            qFilter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
            qFilter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity,
                "id,billno,billstatus,sumentry.id,sumentry.manuinbillentryid",
                new QFilter[]{qFilter},"")) {
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                map.put(row.getLong("sumentry.id"),row.getLong("sumentry.manuinbillentryid"));
            }
        }
        return map;
    }
}
