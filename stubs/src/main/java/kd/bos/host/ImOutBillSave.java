// Part of the host platform's stand-in (not the real platform): the inventory application's own
// save of its out bills, which is not in this project: a row's remaining returnable base quantity
// is its base quantity less its returned base quantity; the charge-off flags default to false.
// Bound in the bindings file to the save of the out bills the code generates.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class ImOutBillSave extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            for (String flag : new String[] {"ischargeoff", "ischargeoffed"}) {
                if (bill.get(flag) == null) {
                    bill.set(flag, false);
                }
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                row.set("remainreturnbaseqty", row.getBigDecimal("baseqty").subtract(row.getBigDecimal("returnbaseqty")));
            }
        }
    }
}
