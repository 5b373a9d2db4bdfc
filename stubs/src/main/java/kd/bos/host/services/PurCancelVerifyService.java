// Stand-in of another application's service (scm/pur ICancelVerifyService; not the real one):
// works on the in-memory store. Reconciled rows are the rows of stored reconciliation bills
// (pur_reconciliation, entry billentry with srcbillid / srcbillentryid).
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class PurCancelVerifyService {

    /**
     * Answers which of the given bill rows ({billIds: {billId: [entryIds]}}) are reconciled:
     * {succed: no row is reconciled, data: {billId: [reconciled entryIds]}}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> CanCancelVerify(Map<String, Object> validatorInfo) {
        Map<Long, List<Long>> billIds = (Map<Long, List<Long>>) validatorInfo.get("billIds");
        Map<Long, List<Long>> reconciled = new HashMap<>();
        for (DynamicObject recon : Store.get().all("pur_reconciliation")) {
            for (DynamicObject row : recon.getDynamicObjectCollection("billentry")) {
                for (Map.Entry<Long, List<Long>> bill : billIds.entrySet()) {
                    Long entryId = row.getLong("srcbillentryid");
                    if (Values.toLong(bill.getKey()) == row.getLong("srcbillid") && bill.getValue().contains(entryId)) {
                        reconciled.computeIfAbsent(bill.getKey(), k -> new ArrayList<>()).add(entryId);
                    }
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", reconciled.isEmpty());
        result.put("data", reconciled);
        return result;
    }
}
