/*
 * After an audit or unaudit has committed, fires an "auditCalMaterial" event that carries the
 * order ids and order entry ids from every entry of every bill. The event's mode type depends on
 * two things: whether the first bill traces upstream to a pom_mroorder bill, and whether any bill
 * has productiondomain "E". On audit only, for three bill types named in BillTypeEnum, it also has
 * OmOrderBookDateHelper update book dates on the related orders; the same domain flag picks the
 * order entity. If any bill in the batch is flagged ischargeoff, the whole handler stops before
 * either step. MFTDiffshareValidator is registered as this operation's validator.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;

public class MFTReqOutBillAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTReqOutBillAuditOp.class);
    private static final String KEY_AUDIT = "audit";
    private static final String KEY_UNAUDIT = "unaudit";
    private static final String KEY_BILLENTRY = "billentry";
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    private static final String KEY_MANUENTRYID = "manuentryid";
    private static final String KEY_MANUBILLID = "manubillid";

    private static final String ORDER = "pom_mftorder";

    /**
     * Lists the header fields, plus entry fields as billentry.<field> paths, that this plugin and
     * the book-date helper read from the loaded bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("needtime");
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
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("bizorg");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("reqtype");
        e.getFieldKeys().add("billentry.stockentryid");
        e.getFieldKeys().add("billentry.stockno");
        e.getFieldKeys().add("billentry.stockentry");
        e.getFieldKeys().add("billentry.stockid");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.configuredcode");
        e.getFieldKeys().add("billentry.lotnumber");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.auxpty");
        e.getFieldKeys().add("billentry.outownertype");
        e.getFieldKeys().add("billentry.outowner");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        e.getFieldKeys().add("billentry.oprno");
        e.getFieldKeys().add("billentry.processseq");
        e.getFieldKeys().add("billentry.isadd");
        e.getFieldKeys().add("billentry.workprocedureid");
        e.getFieldKeys().add("billentry.operationdesc");
        e.getFieldKeys().add("billentry.oprworkcenter");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.billentry_lk");
        e.getFieldKeys().add("billentry.billentry_lk_stableid");
        e.getFieldKeys().add("billentry.billentry_lk_sbillid");
        e.getFieldKeys().add("billentry.billentry_lk_sid");
        e.getFieldKeys().add("billentry.linetype");
        e.getFieldKeys().add("billentry.materialname");
        e.getFieldKeys().add("billentry.isrework");
        e.getFieldKeys().add("billentry.feedreason");
        e.getFieldKeys().add("billentry.lot");
        e.getFieldKeys().add("billentry.isrework");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("productiondomain");
    }
    

    /**
     * Adds nothing beyond what the base class does.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    /**
     * Collects ids over the whole batch first, then decides the mode type once for the batch.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dObjects = e.getDataEntities();
        // Set when any bill has productiondomain "E". It picks mode type "9" unless the
        // pom_mroorder link wins, and it switches the book-date order entity to prop_mftorder.
        boolean isPropOrder = false;
        if(KEY_AUDIT.equals(operationKey) || KEY_UNAUDIT.equals(operationKey)) {
            Set<String> manuIdSet = new HashSet<>(16);
            Set<String> manuEntryIdSet = new HashSet<>(16);
            Set<Long> billIdSet = new HashSet<>(16);
            for (DynamicObject repOut : dObjects) {
                // This returns instead of skipping the bill, so one charge-off bill ends the
                // handler for the whole batch. Neither the event nor the book-date update runs,
                // even for bills already collected.
                if (repOut.getBoolean("ischargeoff")) {
                    return;
                }
                billIdSet.add(repOut.getLong("id"));
                DynamicObjectCollection entryCol =  repOut.getDynamicObjectCollection(KEY_BILLENTRY);
                for (DynamicObject billEntry : entryCol) {
                    // Ids are kept as strings here, unlike the Long sets in the charge-against
                    // plugin.
                    Object manuBillId = billEntry.get(KEY_MANUBILLID);
                    Object billEntityId = billEntry.get(KEY_MANUENTRYID);
                    manuIdSet.add(manuBillId.toString());
                    manuEntryIdSet.add(billEntityId.toString());
                }
                if("E".equals(repOut.getString("productiondomain"))) {
                    isPropOrder = true;
                }
            }
            // The event fires only if at least one entry was read.
            if(!manuEntryIdSet.isEmpty() && !manuIdSet.isEmpty()){
                Map<String, Object> calparam = new HashMap<String, Object>();
                calparam.put("orderentryids", manuEntryIdSet);
                calparam.put("orderids", manuIdSet);
                calparam.put("operate",operationKey);
                // Name of the bill entity this plugin runs on; the upstream link lookup is made
                // against it.
                String entityTypeName = billEntityType.getName();
                calparam.put("iscloseorder", "1");
                boolean isMroOrder = false;
                if (!billIdSet.isEmpty()) {
                    Long[] billIds = billIdSet.toArray(new Long[billIdSet.size()]);
                    //查找上游单据
                    Map<Long, BFRowLinkUpNode> upNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityTypeName, billIds, false);
                    // Only the link-up node of billIds[0] is examined, and HashSet order decides
                    // which bill that is, so the MRO check rests on that one bill.
                    BFRowLinkUpNode bfRowLinkUpNode = upNodeMap.get(billIds[0]);
                    if(null != bfRowLinkUpNode) {
                        // The table id of pom_mroorder lets findSourceNodes keep only upstream
                        // nodes from that entity; any match marks the batch as linked to it.
                        Long tableId = EntityMetadataCache.loadMainTableDefine("pom_mroorder").getTableId();
                        List<BFRowLinkUpNode> sourceNodes = bfRowLinkUpNode.findSourceNodes(tableId);
                        if (sourceNodes != null && !sourceNodes.isEmpty()) {
                            isMroOrder = true;
                        }
                    }
                }
                // The pom_mroorder link takes precedence over the domain flag. Example: if a bill
                // has productiondomain "E" but billIds[0] links up to pom_mroorder, the mode type
                // is "7", not "9"; with neither, it is "1".
                if (isMroOrder) {
                    calparam.put("modetype", "7");
                } else if (isPropOrder) {
                    calparam.put("modetype", "9");
                } else {
                    calparam.put("modetype", "1");
                }
                calparam.put("isautocal", "0");
                calparam.put("isautoflag", "0");
                calparam.put("appId", "im");
                String jsonString = JSON.toJSONString(calparam);
                //触发材料计算
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
            }
            // This sits outside the id check, so on audit it runs whether or not the event fired.
            if(KEY_AUDIT.equals(operationKey)){
                String entityTypeName = billEntityType.getName();
                // Only these three bill entities get their order book dates updated; other
                // entities skip the step.
                if(StringUtils.equals(BillTypeEnum.PRO_ORDER.getName(),entityTypeName) || StringUtils.equals(BillTypeEnum.FEED_ORDER.getName(),entityTypeName)
                        || StringUtils.equals(BillTypeEnum.RETURN_ORDER.getName(),entityTypeName)){//根据生产类型查找工单
                    String order = "pom_mftorder";
                    if(isPropOrder) {
                        order = "prop_mftorder";
                    }
                    // Gives the helper the whole batch plus the entry, order-id and entry-id field
                    // keys; the order entity is chosen just above.
                    OmOrderBookDateHelper helper = new OmOrderBookDateHelper(dObjects,order,KEY_BILLENTRY,KEY_MANUBILLID,KEY_MANUENTRYID);
                    helper.updateOrderBookDateByBizBill();
                }

            }

            
        }
    }

    /**
     * Adds MFTDiffshareValidator to this operation's validators.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new MFTDiffshareValidator());

    }
}
