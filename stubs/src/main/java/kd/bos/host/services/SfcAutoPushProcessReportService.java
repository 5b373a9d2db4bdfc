// Stand-in of another application's service (mmc/sfc ManuftechAutoPushProcessReportBillService;
// not the real one): works on the in-memory store.
package kd.bos.host.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class SfcAutoPushProcessReportService {

    /**
     * Makes one submitted process report (sfc_processreportbill) per in-bill from the rows
     * {billid, billno, entryid, seq, baseqty, techid, oprentryid}: one summary row per in-bill row,
     * linked to the order entry of the in-bill row (manufactureentryid).
     */
    public void autoPushAndSubmit(List<Map<String, Object>> data) {
        Map<Object, DynamicObject> reports = new LinkedHashMap<>();
        for (Map<String, Object> row : data) {
            DynamicObject report = reports.computeIfAbsent(row.get("billid"), k -> {
                DynamicObject r = new DynamicObject(Meta.type("sfc_processreportbill"));
                r.set("billno", "PR-" + row.get("billno"));
                r.set("billstatus", "B");
                r.set("ischargeoff", Boolean.FALSE);
                r.set("srcbillid", row.get("billid"));
                return r;
            });
            DynamicObject entry = report.getDynamicObjectCollection("sumentry").addNew();
            entry.set("manuinbillentryid", String.valueOf(row.get("entryid")));
            entry.set("processentryid", row.get("entryid"));
            entry.set("techid", row.get("techid"));
            entry.set("oprentryid", row.get("oprentryid"));
            entry.set("qty", row.get("baseqty"));
            entry.set("manufactureentryid", orderEntryOf(row.get("billid"), row.get("entryid")));
            entry.set("ischargeoffed", Boolean.FALSE);
        }
        for (DynamicObject report : reports.values()) {
            Store.get().save(report);
        }
    }

    /** The order entry (manuentryid) of the stored in-bill row, or null. */
    private static Object orderEntryOf(Object billId, Object entryId) {
        for (String entity : new String[] {"im_mdc_omcmplinbill", "im_mdc_mftmanuinbill"}) {
            DynamicObject bill = Store.get().find(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (Values.same(row.getPkValue(), entryId)) {
                    return row.values().get("manuentryid");
                }
            }
        }
        return null;
    }
}
