/*
 * Handles the unaudit of completion in-bills, after a validator registered in onAddValidators has
 * checked whether process reports exist. Inside the transaction end, it collects the ids of bills
 * whose modeltype is not "A". It then looks up their downstream "pur_instock" bills through the
 * BOTP tracker. Those bills are sent to the unAuditAndDeleteBill method of IBillGenericService in
 * scm/pur. A failed or erroring call throws KDBizException, which fails the unaudit.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OMCmplInBillProcessReportExist;

public class OmCmplInBillUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OmCmplInBillUnAuditOp.class);

    private static final String KEY_BILLENTRY="billentry";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add(KEY_BILLENTRY);
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("modeltype");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.backflushstatus");

        e.getFieldKeys().add("billentry.seq");
    }

    /**
     * 委外完工入库单反审核前校验
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OMCmplInBillProcessReportExist()); // 报工单存在性校验
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Every other operation key passes through without any lookup.
        if ("unaudit".equals(operateKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            if(dataEntities == null || dataEntities.length == 0){
                return;
            }
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject bill : dataEntities) {
                String number = bill.getString("modeltype");
                // Only modeltype "A" bills are excluded; any other value, including an empty one,
                // is tracked.
                if (!"A".equals(number)) {
                    // The cast requires the primary key to be a Long.
                    Long id = (Long)bill.getPkValue();
                    ids.add(id);
                }
            }
            //根据完工入库单id查找下游的采购入库单id
            Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findTargetBills("im_mdc_omcmplinbill", ids.toArray(new Long[0]));
            logger.info("ordersMap:" + ordersMap);

            // With no tracked targets there is nothing to undo downstream, so the unaudit proceeds
            // without a remote call.
            if (ordersMap == null || ordersMap.size() == 0) {
                return;
            }
            // Only targets of the "pur_instock" entity are handled; other downstream entities in
            // the map are ignored.
            Set<Long> orders = ordersMap.get("pur_instock");
            if(orders == null || orders.size() ==0){
                return;
            }
            // The service takes one map holding the target ids as a list and the entity name they
            // belong to.
            Map param = new HashMap(2);
            param.put("ids", new ArrayList<>(orders));
            param.put("entityName", "pur_instock");
            logger.info("param:" + param);
            try {
                Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService( "scm",
                        "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[] { param});
                // success is unboxed directly, so the service result must contain a Boolean under
                // "success".
                boolean success = (Boolean)result.get("success");
                String msg = (String)result.get("message");
                if (!success) {
                    // The localized prefix is followed by the message the service returned.
                    throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败:", "OmCmplInBillUnAuditOp_0", "scmc-mm-mdc", new Object[0]) + msg);
                }
            } catch (KDBizException ex) {
                // Rethrown unchanged so the failure message built above is not replaced by the
                // generic one below.
                throw ex;
            } catch (Exception ex) {
                // Any other exception in this block ends as the generic retry message, which
                // fails the unaudit.
                throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的确认是否反审核接口失败, 请稍后重试", "OmCmplInBillUnAuditOp_1", "scmc-mm-mdc", new Object[0]));
            }
        }
    }
}
