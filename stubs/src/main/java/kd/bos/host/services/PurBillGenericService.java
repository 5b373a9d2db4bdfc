// Stand-in of another application's service (scm/pur IBillGenericService; not the real one): works
// on the in-memory store.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PurBillGenericService {

    /** Unaudits, then deletes the bills {ids, entityName}; answers {success, message}. */
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
        String entity = (String) param.get("entityName");
        Object[] ids = ((List<?>) param.get("ids")).toArray();
        Map<String, Object> result = new HashMap<>();
        StringBuilder message = new StringBuilder();
        boolean success = true;
        for (String op : new String[] {"unaudit", "delete"}) {
            OperationResult r = OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
            if (!r.isSuccess()) {
                success = false;
                message.append(r.getMessage() == null ? "" : r.getMessage());
                for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                    message.append(info.getMessage());
                }
                break;
            }
        }
        result.put("success", success);
        result.put("message", message.toString());
        return result;
    }

    /**
     * Writes the source orders' close state onto the purchase orders made from them (pur_order
     * rows whose srcbillid is the order id): {orderId: {closeStatus "0" closed / "1" open, closer,
     * alertDate, rowId: "0"|"1"}}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updatePurCloseStatus(Map<String, Object> purMap) {
        List<String> updated = new ArrayList<>();
        for (DynamicObject order : Store.get().all("pur_order")) {
            boolean changed = false;
            for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
                Map<String, Object> src = (Map<String, Object>) purMap.get(row.getString("srcbillid"));
                if (src == null) {
                    continue;
                }
                Object rowStatus = src.get(row.getString("srcbillentryid"));
                if (rowStatus != null) {
                    row.set("rowclosestatus", "0".equals(rowStatus) ? "B" : "A");
                }
                boolean closed = "0".equals(src.get("closeStatus"));
                order.set("closestatus", closed ? "B" : "A");
                order.set("closer", closed ? src.get("closer") : null);
                order.set("closedate", closed ? Values.toDate(src.get("alertDate")) : null);
                changed = true;
            }
            if (changed) {
                Store.get().save(order);
                updated.add(Values.str(order.getPkValue()));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", updated);
        return result;
    }

    /**
     * Writes the downstream (consuming) bill onto the purchase rows it names: {purchase row id:
     * {billno, billid, billtype, entryid}} become the row's consumebillno, consumebillid,
     * consumebilltype and consumeentryid (rows of pur_order, pm_purorderbill, pm_om_purorderbill).
     */
    public void updatePurModuleConsumeDownStreamData(Map<Long, Map<String, Object>> param) {
        for (String entity : new String[] {"pur_order", "pm_purorderbill", "pm_om_purorderbill"}) {
            for (DynamicObject bill : Store.get().all(entity)) {
                boolean changed = false;
                for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                    Map<String, Object> down = param.get(Values.toLong(row.getPkValue()));
                    if (down != null) {
                        row.set("consumebillno", down.get("billno"));
                        row.set("consumebillid", down.get("billid"));
                        row.set("consumebilltype", down.get("billtype"));
                        row.set("consumeentryid", down.get("entryid"));
                        changed = true;
                    }
                }
                if (changed) {
                    Store.get().save(bill);
                }
            }
        }
    }
}
