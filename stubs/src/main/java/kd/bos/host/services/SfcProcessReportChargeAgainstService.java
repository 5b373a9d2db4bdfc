// Stand-in of another application's service (mmc/sfc ProcessReportChargeAgainstService; not the
// real one): works on the in-memory store.
package kd.bos.host.services;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class SfcProcessReportChargeAgainstService {

    /**
     * Charges against the given rows of the reports ({reportId: [sumentry ids]}): each report gets
     * an audited red report (ischargeoff) holding those rows with negated quantities, and the rows
     * are marked charged off (ischargeoffed).
     */
    public void chargeAgainstProcessReport(Map<Long, Set<Long>> reportRows, Map<Long, Map<DynamicObject, String>> rowBills) {
        for (Map.Entry<Long, Set<Long>> e : reportRows.entrySet()) {
            DynamicObject report = Store.get().load("sfc_processreportbill", e.getKey());
            if (report == null) {
                continue;
            }
            DynamicObject red = new DynamicObject(Meta.type("sfc_processreportbill"));
            red.set("billno", report.getString("billno") + "-R");
            red.set("billstatus", "C");
            red.set("ischargeoff", Boolean.TRUE);
            red.set("srcbillid", report.getPkValue());
            for (DynamicObject row : report.getDynamicObjectCollection("sumentry")) {
                if (!e.getValue().contains(row.getLong("id"))) {
                    continue;
                }
                row.set("ischargeoffed", Boolean.TRUE);
                DynamicObject redRow = red.getDynamicObjectCollection("sumentry").addNew();
                redRow.set("manuinbillentryid", row.get("manuinbillentryid"));
                redRow.set("processentryid", row.get("processentryid"));
                redRow.set("srcentryid", row.getPkValue());
                redRow.set("qty", row.getBigDecimal("qty").negate());
                redRow.set("ischargeoffed", Boolean.FALSE);
            }
            Store.get().save(report);
            Store.get().save(red);
        }
    }
}
