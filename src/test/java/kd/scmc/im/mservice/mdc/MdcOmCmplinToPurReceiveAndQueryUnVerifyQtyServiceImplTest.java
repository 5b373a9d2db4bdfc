package kd.scmc.im.mservice.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J26, J27: the outsourcing completion service through the runner's service steps. */
public class MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyServiceImplTest {
    @Test
    public void unverifiedQuantitiesAndPushSplitByLot() {
        String out = Scenarios.run("j26-j27-omcmplin-service.json");
        // J26: the smaller of remaining and unverified for model A, the remaining for model B
        assertTrue(out, out.contains("\"11\":{\"unverifybaseqty\":\"84\",\"unverifyqty\":\"7\"}"));
        assertTrue(out, out.contains("\"12\":{\"unverifybaseqty\":\"12\",\"unverifyqty\":\"1\"}"));
        assertTrue(out, out.contains("\"21\":{\"unverifybaseqty\":\"5\",\"unverifyqty\":\"5\"}"));
        assertTrue(out, out.contains("service failed: 单据正在核销"));
        // J27: one receipt row per lot, base quantity through the unit conversion (1 box = 12 pcs)
        assertTrue(out, out.contains("\"succed\":true"));
        DynamicObject receipt = Store.get().all("pur_receipt").get(0);
        DynamicObjectCollection rows = receipt.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        assertEquals("LOT-A", rows.get(0).getString("suplot"));
        assertEquals(0, new BigDecimal("48").compareTo(rows.get(0).getBigDecimal("basicqty")));
        assertTrue(rows.get(0).getDate("proddate") != null);
        assertEquals("LOT-B", rows.get(1).getString("suplot"));
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals(2, rows.get(1).getInt("seq"));
        assertTrue(out, out.contains("service failed: 无可用的转换规则。"));
        // a production date in another pattern fails the push instead of saving a receipt without it
        assertTrue(out, Scenarios.step(out, 5).contains("service failed: 时间格式转换异常"));
        assertEquals(1, Store.get().all("pur_receipt").size());
    }
}
