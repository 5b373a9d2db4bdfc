/*
 * Unaudit operation for the apply bill. It loads the entry, quantity, row-status and subentry
 * reference fields. Inside the operation transaction it resets the status of every entry row to A,
 * reversing the C that audit sets. While walking the rows, it builds one three-element array per
 * subentry from that subentry's refauditbaseqty and refstockentryid.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 反审核接口
 */
public class MdcApplyBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        
        // The transaction reads refauditbaseqty and refstockentryid from each subentry, so the
        // subentry and its fields are requested here.
        keys.add("subentry");
        keys.add("refauditbaseqty");
        keys.add("refstockentryid");

    }

    /**
     * 事务：更改行状态，收集子分录关联数量参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // The bills.length * 3 capacity is only an initial size; the list grows with the actual
        // number of subentries.
        List<Object[]> params = new ArrayList<>(bills.length * 3);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // "A" is the status the audit operation replaces with "C".
                entry.set("rowstatus", "A");

                DynamicObjectCollection subentrys = entry.getDynamicObjectCollection("subentry");
                for (DynamicObject subentry : subentrys) {
                    // Positions 0 and 1 both hold the subentry's refauditbaseqty, and position 2
                    // holds its refstockentryid.
                    Object[] param = new Object[3];
                    param[0] = subentry.get("refauditbaseqty");
                    param[1] = subentry.get("refauditbaseqty");
                    param[2] = subentry.get("refstockentryid");
                    params.add(param);
                }
            }

        }
        if (params.size() > 0) {

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }
}
