/*
 * Audit operation for the apply bill. It asks the framework to load the entry, material,
 * source-bill and quantity fields, and registers MdcApplyBillValidator so a bill whose source
 * stock bill is unaudited gets an error. Inside the operation transaction it sets the status of
 * every entry row of the bills it is given to C, then saves them.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.opplugin.mdc.applybill.validate.MdcApplyBillValidator;

/**
 * 审核接口
 */
public class MdcApplyBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The transaction writes rowstatus on each billentry row, and the validator reads
        // mainbillentity and mainbillentryid there, so these keys must stay in the list.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("mainbillid");
        keys.add("mainbillentryid");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        keys.add("mainbillentity");
        keys.add("materielmasterid");
        keys.add("billentry");
        keys.add("billentry.mainbillentryid");
        keys.add("billentry.manuentryid");
       
    }

    /**
     * 校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator adds one error message per failing row to the bill that row belongs to.
        e.addValidator(new MdcApplyBillValidator());
    }

    /**
     * 事务：审核后更改行状态
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // 更新行状态
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // "C" marks the row as audited; the unaudit operation sets it back to "A".
                entry.set("rowstatus", "C");
            }
        }
        // Saves all bills in one call, after every row of every bill has been updated, so the new
        // row statuses are stored with the audit.
        SaveServiceHelper.save(bills);
    }
}
