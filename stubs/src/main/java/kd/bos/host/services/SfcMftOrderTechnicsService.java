// Stand-in of another application's service (mmc/sfc MftOrderTechnicsService; not the real one):
// works on the in-memory store.
package kd.bos.host.services;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class SfcMftOrderTechnicsService {

    /**
     * Creates one outsourced-process purchase order (pm_purorderbill, status A) per production
     * order entry: {order entry id: [completion rows as field -> value]}. Its row holds the order
     * entry (manuentryid) and the summed billentry.baseqty as qty; each mapping "in-bill field" ->
     * "purchase order header field" copies the first row's value to the header.
     */
    public void createOmPurOrderBill(Map<Long, List<Map<String, Object>>> rows, Map<String, String> mapping) {
        for (Map.Entry<Long, List<Map<String, Object>>> e : rows.entrySet()) {
            DynamicObject bill = new DynamicObject(Meta.type("pm_purorderbill"));
            bill.set("billstatus", "A");
            Map<String, Object> first = e.getValue().get(0);
            for (Map.Entry<String, String> m : mapping.entrySet()) {
                bill.set(m.getValue(), first.get(m.getKey()));
            }
            BigDecimal qty = BigDecimal.ZERO;
            for (Map<String, Object> r : e.getValue()) {
                Object q = r.get("billentry.baseqty");
                qty = qty.add(q == null ? BigDecimal.ZERO : Values.toDecimal(q));
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            DynamicObject row = entry.addNew();
            row.set("manuentryid", e.getKey());
            row.set("qty", qty);
            Store.get().save(bill);
        }
    }
}
