/*
 * Once a charge-against operation has committed, resets the backflush status of the related source
 * bills and asks for material recalculation. For every bill it gathers the manubillid and
 * manuentryid values from all entries, collecting them across the whole batch. A bill flagged
 * isbackflush qualifies for the status reset when all of its entries name one source entity from a
 * fixed set of three. For such a bill the source bill is loaded and its entries' backflush status
 * is reset through one of two utility classes. One "auditCalMaterial" event then carries the
 * gathered ids as JSON.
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
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;

/**
 * @category 冲销后操作插件
 */
public class MFTOmReqOutBillChargeAgainstOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTOmReqOutBillChargeAgainstOp.class);
    
    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_MANUENTRYID = "manuentryid";
    /**
     * Source entity types whose backflush status a charge-off resets; a bill whose entries name
     * any other source type is left alone.
     */
    private static final Set<String> billTypes = Sets.newHashSet(new String[] { "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill","im_mdc_omcmplinbill"});

    /**
     * Lists the header and entry fields that afterExecuteOperationTransaction reads, among them
     * manubillid, manuentryid, srcbillentity, srcbillid and isbackflush.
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
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isbackflush");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dObjects = e.getDataEntities();
        // Any other operation key does nothing, and no event is fired.
        if(("chargeagainst").equals(operationKey)){
            // Shared across every bill in the batch, so a single event covers all orders the
            // charge-off touched.
            Set<Long> orderEntryIds = new HashSet<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            for (DynamicObject repOut : dObjects) {
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
                // Rebuilt for each bill, so the source check below is made bill by bill.
                Set<String> srcBillTypeSet = new HashSet<>(16);
                Set<Long> srcBillIdSet = new HashSet<>(16);
                for (DynamicObject billEntry : entryCol) {
                    long manuBillId = billEntry.getLong("manubillid");
                    orderIds.add(manuBillId);
                    long billEntityId = billEntry.getLong(KEY_MANUENTRYID);
                    orderEntryIds.add(billEntityId);
                    srcBillTypeSet.add(billEntry.getString("srcbillentity"));
                    srcBillIdSet.add(billEntry.getLong("srcbillid"));
                }
                // Example: entries sourced only from im_mdc_mftreturnbill pass. Entries from
                // im_mdc_mftreturnbill and im_mdc_omcmplinbill fail the size test, even though
                // both types are in the set. A bill with no entries has size 0 and is skipped.
                if(srcBillTypeSet.size() == 1 && repOut.getBoolean("isbackflush") && billTypes.containsAll(srcBillTypeSet)){
                    //修改关联单据倒冲状态
                    List<Object> orderReportBillEntryIds = new ArrayList<>(16);
                    // Only one source bill is loaded: the id that the set yields first.
                    Long srcBillId = (Long)srcBillIdSet.toArray()[0];
                    String srcBillType = srcBillTypeSet.iterator().next();
                    // The whole source bill is loaded, so the ids of all its billentry rows are
                    // collected, not only the rows this bill links to.
                    DynamicObject srcBillObject = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillType);
                    DynamicObjectCollection coll = srcBillObject.getDynamicObjectCollection("billentry");
                    coll.forEach(entry-> {
                        orderReportBillEntryIds.add(entry.getLong("id"));
                    });
                    // A source bill with no entries produces no update call.
                    if(!orderReportBillEntryIds.isEmpty()){
                        // im_mdc_omcmplinbill goes through OMStockBackFlushUtils; the other two
                        // types go through AutoBackFlushUtils.
                        if("im_mdc_omcmplinbill".equals(srcBillType)){
                            OMStockBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, srcBillType);
                        } else {
                            AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, srcBillType);
                        }
                    }
                }
            }
            // The event is built and fired even when no bill qualified for the backflush reset;
            // the constant values are passed through as given.
            Map<String, Object> calparam = new HashMap<String, Object>();
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("orderids", orderIds);
            calparam.put("operate",operationKey);
            calparam.put("iscloseorder", "1");
            calparam.put("modetype","2");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "im");
            // fastjson writes the two id sets as JSON arrays.
            String jsonString = JSON.toJSONString(calparam);
            //触发材料计算
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }
    }
}
