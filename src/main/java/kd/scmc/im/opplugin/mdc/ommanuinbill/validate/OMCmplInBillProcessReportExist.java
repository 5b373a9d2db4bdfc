/*
 * On unaudit, blocks reversing approval for completion inbound bills of model type B whose entries
 * are still referenced by process report summary entries that are neither charge-offs nor charged
 * off. unauditCheck maps each entry id to the bill's index in dataEntities and to the entry's seq.
 * buildFiliter turns the map's keys into one query filter. Each returned report row is traced back
 * through the map to add an error to the owning bill, and any other operation passes without
 * checks.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 反审生产完工入库单后若分录存在关联自动生成的工序汇报单，则不能反审；
 */
public class OMCmplInBillProcessReportExist extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only the unaudit key triggers a check; every other operation returns without adding
        // messages.
        switch (operateKey){
            case "unaudit":
                unauditCheck();
                break;
            default:
                break;
        }
    }

    private void unauditCheck() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // <分录Id,<单据下标,分录行号>>
        Map<Long,Map<Integer,String>> res = new HashMap<>();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            String modeltype = dataEntity.getString("modeltype");
            // Bills of any other model type add no entries, so a batch without type B bills ends
            // at the empty-map check without querying.
            if("B".equals(modeltype)){
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                for(DynamicObject dynamicObject : billentry){
                    // 分录Id
                    Object pkValue = dynamicObject.getPkValue();
                    if(pkValue instanceof Long){
                        Long entryId = (Long)pkValue;
                        // The first occurrence of an entry id wins, so each inner map holds
                        // exactly one pair of bill index and seq.
                        if(!res.containsKey(entryId)){
                            Map<Integer,String> tempt = new HashMap<>();
                            String seq = dynamicObject.getString("seq");
                            tempt.put(i, seq);
                            res.put(entryId, tempt);
                        }
                    }
                }
            }
        }
        if(Objects.isNull(res) || res.isEmpty()){
            return;
        }
        // 判定是否存在未冲销的工序汇报单，存在则不能反审
        String className = this.getClass().getName();
        try (//查询工序汇报单
             DataSet ds = QueryServiceHelper.queryDataSet(className + "queryProcessReport",
                     "sfc_processreportbill", getSelectProperties(), buildFiliter(res).toArray(), null)){
            while (ds.hasNext()) {
                Row next = ds.next();
                // Example: a row with processentryid 1001, with res holding {1001: {0: "3"}}, adds
                // the row-3 failure message to dataEntities[0]; each matching report row adds its
                // own message.
                Long processentryid = next.getLong("sumentry.processentryid");
                Map<Integer, String> tempt = res.get(processentryid);
                if(!Objects.isNull(tempt) && !tempt.isEmpty() ){
                    for (Map.Entry<Integer, String> entry : tempt.entrySet()) {
                        Integer key = entry.getKey();
                        String value = entry.getValue();
                        String msg = String.format(ResManager.loadKDString("第%1$s行分录存在自动生成的工序汇报单，反审核失败。", "OMCmplInBillProcessReportExist_0", "scmc-mm-mdc"),value);
                        addErrorMessage(getDataEntities()[key],msg);
                    }
                }
            }
        }
    }

    private String getSelectProperties() {
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("sumentry.processentryid");
        stringJoiner.add("sumentry.id");
        return stringJoiner.toString();
    }

    private QFilter buildFiliter(Map<Long, Map<Integer, String>> res) {
        // Restricts the query to summary entries pointing at the collected entry ids; the two
        // conditions below exclude charge-off reports and summary entries that were already
        // charged off.
        QFilter qFilter = new QFilter("sumentry.processentryid","in",res.keySet());
        // 未冲销的工序汇报单
        qFilter.and(new QFilter("ischargeoff","=",Boolean.FALSE));
        // 未被冲销的汇报单
        qFilter.and(new QFilter("sumentry.ischargeoffed","=",Boolean.FALSE));
        return qFilter;
    }
}
