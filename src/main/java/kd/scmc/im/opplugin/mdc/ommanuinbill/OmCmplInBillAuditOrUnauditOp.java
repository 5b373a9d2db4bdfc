/*
 * Handles the audit and unaudit operations of a completion in-bill whose entries point at
 * outsourced order entries through manubillid and manuentryid. On unaudit, before the transaction
 * work, every entry's backflushstatus is set to "D". After the transaction, the selected bills are
 * reloaded to read modeltype and order links. For every bill whose modeltype is not "B", the
 * plugin then recomputes consumed quantities on the linked order entries and writes back the order
 * end-work time. On audit only, it also fires the material-set calculation event, updates order
 * book dates and refreshes entry backflush status.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.ProCalMaterialUtils;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.MftOrderCalWriteUtils;

import org.apache.commons.collections.CollectionUtils;

public class OmCmplInBillAuditOrUnauditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OmCmplInBillAuditOrUnauditOp.class);
    private static final String KEY_BILLENTRY = "billentry";
    /**
     * Only these two operation keys do any work in afterExecuteOperationTransaction; any other key
     * returns before a query is made.
     */
    private static final String AUDIT = "audit";
    private static final String UNAUDIT = "unaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields the handlers read from the operation's data entities, such as biztype
        // in auditCmplInBill, billentry.id for the backflush update and backflushstatus for the
        // unaudit reset.
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add(KEY_BILLENTRY);
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("modeltype");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.backflushstatus");

    }

    /**
     * 反审核时，把分录的反冲状态设为D
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataArray = e.getDataEntities();
        // Only unaudit resets the status; the value is set on the data entities handed to this
        // operation, inside its transaction.
        if (UNAUDIT.equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : dataArray) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                coll.forEach(entry -> {
                    entry.set("backflushstatus", "D");
                });
            }
        }

    }


    /**
     * 完工入库单审核/反审核后回调。
     * 1、批量计算订单已消耗数量
     * 2、回写委外订单完工时间
     * 3、审核时触发计算领料套数事件，回写订单预计交货期并更新分录反冲状态
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        if (!(AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey))) {
            return;
        }
        // The Long collections feed the consumed-quantity service and the end-work-time update.
        // The String sets feed the material-set event. orderEntryIdList is a list, so an entry id
        // seen twice is passed twice.
        Set<Long> mftIdList = new HashSet<Long>(selectedRows.size());
        Set<String> orderIds = new HashSet<>(16);
        List<Long> orderEntryIdList = new ArrayList<Long>(selectedRows.size());
        //计算物料套数所需参数
        Set<String> orderEntryIds = new HashSet<>(16);
        // Bills are reloaded by primary key with only modeltype and entry links, and are looked up
        // below by each row's getBillPkId.
        Map<Object, DynamicObject> billMap = getMftManuMap(selectedRows);
        DynamicObjectCollection billEntry;
        for (ExtendedDataEntity objEntity : selectedRows) {
            DynamicObject bill = billMap.get(objEntity.getBillPkId());
            billEntry = bill.getDynamicObjectCollection(KEY_BILLENTRY);
            //B模式入库时无需回写订单
            if (!"B".equals(bill.getString("modeltype")) ) {
            	 //获取订单id列表及表身id列表
                for (DynamicObject entryObj : billEntry) {
                    mftIdList.add(entryObj.getLong("manubillid"));
                    orderEntryIdList.add(entryObj.getLong("manuentryid"));
                    //计算物料套数专用
                    orderEntryIds.add(entryObj.getString("manuentryid"));
                    orderIds.add(entryObj.getString("manubillid"));
                }
            }
        }
        //批量计算已消耗数量服务
        if (CollectionUtils.isNotEmpty(orderEntryIdList)) {
            // A failure here is rethrown as KDException and stops the remaining steps.
            aculUseQtyByOrderEntryId(orderEntryIdList);
        }
        //回写委外订单完工时间
        if (CollectionUtils.isNotEmpty(mftIdList)) {
            // Runs for both audit and unaudit, with the distinct order header ids.
            MftOrderCalWriteUtils.updateMftEndworktime(mftIdList, "om_mftorder");
        }
        //触发事件计算物料套数
        if (!orderEntryIds.isEmpty() && AUDIT.equals(operationKey)) {
            // The entry ids are first narrowed by ProCalMaterialUtils, while the full orderIds set
            // is still sent with them.
            Set<String> resultEntryidSet = ProCalMaterialUtils.getMftOrderEntryids(orderIds, orderEntryIds, "om_mftorder");
            logger.info("开始调用：计算领料套数 事件中心:auditCalMaterial");
            autoAculUseAndCloseOrder(operationKey, resultEntryidSet, orderIds);
        }
        DynamicObject[] dObjects = e.getDataEntities();
        // Receives every data entity of the operation, including modeltype "B" bills.
        if (AUDIT.equals(operationKey)) {
            auditCmplInBill(dObjects);
        }

        if (AUDIT.equals(e.getOperationKey())) {
            List<Object> orderReportBillEntryIds = new ArrayList<>(16);
            // Collects every entry id of every bill, regardless of modeltype.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("billentry");
                coll.forEach(entry -> {
                    orderReportBillEntryIds.add(entry.getLong("id"));
                });
            }
            if (!orderReportBillEntryIds.isEmpty()) {
                // Uses the operation's own entity name, so the status update targets the entries
                // of this bill type.
                OMStockBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, billEntityType.getName());
            }
        }
    }

    /**
     * 获取单据map
     *
     * @param selectedRows 选中行集合
     * @return Map<Object, DynamicObject> 单据map
     */
    public static Map<Object, DynamicObject> getMftManuMap(List<ExtendedDataEntity> selectedRows) {
        // The default name is kept only when selectedRows is empty; otherwise it ends as the
        // entity type name of the last row.
        String entityName = "im_mdc_omcmplinbill";
        List<Object> idList = new ArrayList<>(selectedRows.size());
        for (ExtendedDataEntity objEntity : selectedRows) {
            idList.add(objEntity.getBillPkId());
            entityName = objEntity.getDataEntity().getDataEntityType().getName();
        }
        String selects = "modeltype,billentry,billentry.manuentryid,billentry.manubillid";
        // One query loads all selected bills through an "in" filter on id.
        QFilter[] qFilters = {new QFilter("id", "in", idList)};
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selects, qFilters);
        Map<Object, DynamicObject> billMap = new HashMap<Object, DynamicObject>(load.length);
        for (DynamicObject dym : load) {
            billMap.put(dym.getPkValue(), dym);
        }
        return billMap;
    }

    /**
     * 自动计算已领套数及满足关闭条件的关闭订单服务
     *
     * @param orderEntryids 订单分录id集合
     * @param orderids      订单id集合
     */
    private void autoAculUseAndCloseOrder(String operationKey, Set<String> orderEntryids, Set<String> orderids) {
        // The parameters are serialized with fastjson and published to the "auditCalMaterial"
        // event subscription. The flag values are passed as strings, and the id sets become JSON
        // arrays.
        Map<String, Object> calparam = new HashMap<String, Object>(8);
        calparam.put("orderentryids", orderEntryids);
        calparam.put("orderids", orderids);
        calparam.put("operate", operationKey);
        calparam.put("iscloseorder", "1");
        calparam.put("isautocal", "0");
        calparam.put("isautoflag", "0");
        calparam.put("modetype", "2");
        calparam.put("appId", "im");
        String jsonString = JSON.toJSONString(calparam);
        EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
    }

    /**
     * 批量计算已消耗数量服务
     *
     * @param orderEntryIdList
     */
    private void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
        logger.info("开始调用：批量计算已消耗数量服务 bd-mpdm IMftOrderService batchCulUseQtyByOrderEntryId");
        try {
            // Calls batchCulUseQtyByOrderEntryId of IMftOrderService in bd/mpdm, passing the entry
            // ids and the order entity name "om_mftorder".
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService",
                    "batchCulUseQtyByOrderEntryId", new Object[]{orderEntryIdList, "om_mftorder"});
        } catch (Exception ex) {
            logger.error("调用批量计算已消耗数量服务失败", ex);
            // The error text falls back to toString when the exception has no message, for example
            // a NullPointerException thrown without text.
            throw new KDException(ex, new ErrorCode("IMftOrderService", ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
        logger.info("调用结束：批量计算已消耗数量服务 bd-mpdm IMftOrderService batchCulUseQtyByOrderEntryId");
    }

    /**
     * 审核完工入库单，回写订单的预计交货期
     *
     * @param billObjs
     */
    private void auditCmplInBill(DynamicObject[] billObjs) {
        // An empty array returns before any helper is built.
        if (billObjs.length <= 0) {
            return;
        }
        List<DynamicObject> recBillLst = new ArrayList<>(16);
        List<DynamicObject> cmpLInBillLst = new ArrayList<>(16);
        for (DynamicObject billObj : billObjs) {
            DynamicObject biztypeObj = billObj.getDynamicObject("biztype");
            // A bill without a biztype gets "", so it falls into the om_mftorder group.
            String biztypeNumber = biztypeObj != null ? biztypeObj.getString("number") : "";
            // The business type number "604", compared case-insensitively, routes the bill to
            // pom_mftorder. For example, a bill with biztype "604" is written back to
            // pom_mftorder, while one with "301" goes to om_mftorder.
            if (StringUtils.equalsIgnoreCase("604", biztypeNumber)) {
                recBillLst.add(billObj);
            } else {
                cmpLInBillLst.add(billObj);
            }
        }
        if (recBillLst.size() > 0) {
            // Both helpers read the same entry and link field names; only the order entity
            // differs.
            OmOrderBookDateHelper helper = new OmOrderBookDateHelper(recBillLst.toArray(new DynamicObject[0]), "pom_mftorder", "billentry", "manubillid", "manuentryid");
            helper.updateOrderBookDateByBizBill();
        }
        if (cmpLInBillLst.size() > 0) {
            OmOrderBookDateHelper helper = new OmOrderBookDateHelper(cmpLInBillLst.toArray(new DynamicObject[0]), "om_mftorder", "billentry", "manubillid", "manuentryid");
            helper.updateOrderBookDateByBizBill();
        }

    }
}
