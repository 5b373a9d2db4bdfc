// Part of the host platform's stand-in (not the real platform): the inventory application's own
// entry close and unclose of its application bills, which is not in this project: the rows named in
// the operation's "entryids" option (ids each followed by "@") get the row close status
// (rowclosestatus) B on entryclose and A on entryunclose, and the bill is stored. Bound in the
// bindings file to those operations.
package kd.bos.host;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class ImEntryClose extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<String> ids = Arrays.asList(getOption().getVariableValue("entryids", "").split("@"));
        String status = "entryclose".equals(e.getOperationKey()) ? "B" : "A";
        for (DynamicObject bill : e.getDataEntities()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (ids.contains(Values.str(row.getPkValue()))) {
                    row.set("rowclosestatus", status);
                }
            }
            Store.get().save(bill);
        }
    }
}
