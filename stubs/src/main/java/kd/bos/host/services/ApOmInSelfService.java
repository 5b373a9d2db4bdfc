// Stand-in of another application's service (fi/ap ominself; not the real one): works on the
// in-memory store.
package kd.bos.host.services;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ApOmInSelfService {

    /**
     * Verifies each red row of the current bills against its blue source row (srcbillentryid):
     * the quantity min(|red unverified|, blue unverified) moves from unverified to verified on
     * both rows, and so does the base quantity by the same rule on the base-unit fields; a verify
     * record (ap_verifyrecord, relation purself) is saved. The bills given are saved with their
     * new quantities.
     */
    public void autoVerify(DynamicObject[] sourceBills, DynamicObject[] curBills) {
        Map<Long, DynamicObject> blueRows = new HashMap<>();
        Map<Long, DynamicObject> blueBills = new HashMap<>();
        Map<Long, Long> blueBillOf = new HashMap<>();
        for (DynamicObject src : sourceBills) {
            blueBills.put(src.getLong("id"), src);
            for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
                blueRows.put(row.getLong("id"), row);
                blueBillOf.put(row.getLong("id"), src.getLong("id"));
            }
        }
        for (DynamicObject red : curBills) {
            for (DynamicObject row : red.getDynamicObjectCollection("billentry")) {
                DynamicObject blue = blueRows.get(row.getLong("srcbillentryid"));
                if (blue == null) {
                    continue;
                }
                BigDecimal qty = row.getBigDecimal("unverifyqty").abs().min(blue.getBigDecimal("unverifyqty"));
                if (qty.signum() <= 0) {
                    continue;
                }
                BigDecimal baseQty = row.getBigDecimal("unverifybaseqty").abs().min(blue.getBigDecimal("unverifybaseqty")).max(BigDecimal.ZERO);
                move(blue, "", qty);
                move(row, "", qty.negate());
                move(blue, "base", baseQty);
                move(row, "base", baseQty.negate());
                DynamicObject record = new DynamicObject(kd.bos.host.Meta.type("ap_verifyrecord"));
                record.set("org", red.get("org"));
                record.set("verifyrelation", "purself");
                record.set("billid", red.getLong("id"));
                record.set("billentryid", row.getLong("id"));
                record.set("verifyqty", qty);
                DynamicObject e = record.getDynamicObjectCollection("entry").addNew();
                e.set("e_billid", blueBillOf.get(blue.getLong("id")));
                e.set("e_billentryid", blue.getLong("id"));
                e.set("e_iswrittenoff", Boolean.FALSE);
                e.set("e_hadwrittenoff", Boolean.FALSE);
                Store.get().save(record);
            }
            Store.get().save(red);
        }
        for (DynamicObject blue : blueBills.values()) {
            Store.get().save(blue);
        }
    }

    private static void move(DynamicObject row, String base, BigDecimal qty) {
        row.set("verify" + base + "qty", row.getBigDecimal("verify" + base + "qty").add(qty));
        row.set("unverify" + base + "qty", row.getBigDecimal("unverify" + base + "qty").subtract(qty));
    }
}
