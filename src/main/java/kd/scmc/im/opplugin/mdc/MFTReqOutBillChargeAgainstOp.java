/*
 * After a charge-against operation on requisition-out bills, resets the backflush status of the
 * source bill's entries and then triggers an event for material calculation on the affected
 * orders. onPreparePropertys adds the fields read later so they are loaded on the data entities.
 * afterExecuteOperationTransaction collects order and order-entry ids from every bill. When one
 * bill's entries all come from one supported source type and the bill is a backflush bill, it
 * loads that source bill and passes all its entry ids to AutoBackFlushUtils. It then builds one
 * parameter map for the whole batch, serializes it to JSON and fires the auditCalMaterial event
 * subscription.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;

/**
 * 领料单红冲操作插件：更新倒冲源单状态并触发齐套计算
 */
public class MFTReqOutBillChargeAgainstOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTReqOutBillChargeAgainstOp.class);
    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_MANUENTRYID = "manuentryid";
    /**
     * 倒冲支持的源单业务清单
     */
    private static final Set<String> billTypes =
            Sets.newHashSet("im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "pom_mftorderreport",
                    "sfc_processreportbill");

    /**
     * Fields not listed here are not loaded onto the data entities, so every key read in
     * afterExecuteOperationTransaction must appear in this list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add(KEY_BILLENTRY);
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add(KEY_MANUENTRYID);
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isbackflush");
        e.getFieldKeys().add("productiondomain");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dObjects = e.getDataEntities();
        // Only the chargeagainst operation key does any work; other keys pass through unchanged.
        if ("chargeagainst".equals(operationKey)) {
            // The flag is shared across all bills, so one bill with production domain E switches
            // the mode type for the whole batch.
            boolean isPropOrder = false;
            Set<Long> orderEntryIds = new HashSet<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            for (DynamicObject repOut : dObjects) {
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
                Set<String> srcBillTypeSet = new HashSet<>(16);
                Set<Long> srcBillIdSet = new HashSet<>(16);
                // 记录订单id
                for (DynamicObject billEntry : entryCol) {
                    long manuBillId = billEntry.getLong("manubillid");
                    orderIds.add(manuBillId);
                    long manuEntryId = billEntry.getLong(KEY_MANUENTRYID);
                    orderEntryIds.add(manuEntryId);
                    // 生产域为E时，计算模式改用物料计算
                    if ("E".equals(repOut.getString("productiondomain"))) {
                        // The flag is set inside the entry loop, so a bill with no entries never
                        // sets it.
                        isPropOrder = true;
                    }
                    srcBillTypeSet.add(billEntry.getString("srcbillentity"));
                    srcBillIdSet.add(billEntry.getLong("srcbillid"));
                }
                // 源单类型唯一且为支持倒冲的单据时，更新源单倒冲状态
                if (srcBillTypeSet.size() == 1 && repOut.getBoolean("isbackflush") && billTypes.containsAll(srcBillTypeSet)) {
                    List<Object> orderReportBillEntryIds = new ArrayList<>(16);
                    String srcBillType = (String) srcBillTypeSet.toArray()[0];
                    // The id set is not empty here, because a one-element type set means at least
                    // one entry was read.
                    Long srcBillId = (Long) srcBillIdSet.toArray()[0];
                    // 倒冲生产汇报和工序汇报时，分录要取工序分录sumentry
                    String srcBillEntityName = ("pom_mftorderreport".equals(srcBillType) || "sfc_processreportbill".equals(srcBillType))
                            ? "sumentry" : KEY_BILLENTRY;

                    // The full source bill is loaded so that every entry id in the chosen
                    // collection is updated, not just the ones referenced by this bill.
                    DynamicObject srcBillObject = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillType);
                    DynamicObjectCollection coll = srcBillObject.getDynamicObjectCollection(srcBillEntityName);
                    coll.forEach(entry -> {
                        orderReportBillEntryIds.add(entry.getLong("id"));
                    });
                    // 更新源单状态
                    if (!orderReportBillEntryIds.isEmpty()) {
                        AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, srcBillType);
                    }
                }
            }

            // 参数
            Map<String,Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("orderids", orderIds);
            calparam.put("operate", operationKey);
            // The mode type defaults to 1 and is replaced by 9 when any bill was in production
            // domain E.
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            if (isPropOrder) {
                calparam.put("modetype", "9");
            }
            // 是否是自动核算
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "im");
            // The event payload is the JSON text of this map, so the sets of ids become JSON
            // arrays.
            String jsonString = JSON.toJSONString(calparam);
            // 调用事件服务触发核算
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }

    }

}
