// Stand-in of another application's service (bd/mpdm IMftOrderService; not the real one): works on
// the in-memory store.
package kd.bos.host.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class MpdmMftOrderService {

    /** The in-bill entity whose audited rows consume the components of an order entity's lists. */
    private static final Map<String, String> IN_BILLS = new HashMap<>();

    static {
        IN_BILLS.put("om_mftorder", "im_mdc_omcmplinbill");
        IN_BILLS.put("pom_mftorder", "im_mdc_mftmanuinbill");
    }

    /**
     * Recomputes the consumed quantity (useqty) of the component list rows of these order entries:
     * the audited in-bill base quantity of the order entry times the row's demand per unit of the
     * list's base quantity (demandqty / baseqty).
     */
    public void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderEntity) {
        Set<String> ids = new HashSet<>();
        for (Object id : orderEntryIds) {
            ids.add(Values.str(id));
        }
        Map<String, BigDecimal> inQty = new HashMap<>();
        for (DynamicObject bill : Store.get().all(IN_BILLS.getOrDefault(orderEntity, "im_mdc_omcmplinbill"))) {
            if (!"C".equals(bill.getString("billstatus"))) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                inQty.merge(row.getString("manuentryid"), row.getBigDecimal("baseqty"), BigDecimal::add);
            }
        }
        String stockEntity = orderEntity.replace("order", "stock");
        for (DynamicObject stock : Store.get().all(stockEntity)) {
            String orderEntryId = stock.getString("orderentryid");
            BigDecimal base = stock.getBigDecimal("baseqty");
            if (!ids.contains(orderEntryId) || base.signum() == 0) {
                continue;
            }
            DynamicObject copy = Store.copy(stock);
            BigDecimal in = inQty.getOrDefault(orderEntryId, BigDecimal.ZERO);
            for (DynamicObject row : copy.getDynamicObjectCollection("stockentry")) {
                row.set("useqty", in.multiply(row.getBigDecimal("demandqty")).divide(base, 4, RoundingMode.HALF_UP));
            }
            Store.get().save(copy);
        }
    }
}
