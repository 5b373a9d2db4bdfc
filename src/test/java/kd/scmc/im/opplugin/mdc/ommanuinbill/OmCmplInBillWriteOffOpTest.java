package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J22: write-off of a red completion against its blue source through the payables service. */
public class OmCmplInBillWriteOffOpTest {

    private static BigDecimal qty(long billId, String key) {
        DynamicObject row = Store.get().find("im_mdc_omcmplinbill", billId).getDynamicObjectCollection("billentry").get(0);
        return row.getBigDecimal(key);
    }

    @Test
    public void writeOffResetsAndVerifies() {
        String out = Scenarios.run("j22-omcmplin-writeoff.json");
        // the red bill's return and pricing quantities are reset, then 4 (and 4 in base units) is verified on both sides
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(2L, "returnqty")));
        assertEquals(0, new BigDecimal("-4").compareTo(qty(2L, "remainjoinpriceqty")));
        assertEquals(0, new BigDecimal("-4").compareTo(qty(2L, "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(2L, "unverifyqty")));
        assertEquals(0, new BigDecimal("6").compareTo(qty(1L, "unverifyqty")));
        assertEquals(0, new BigDecimal("-4").compareTo(qty(2L, "verifybaseqty")));
        assertEquals(0, new BigDecimal("6").compareTo(qty(1L, "unverifybaseqty")));
        assertEquals(1, Store.get().all("ap_verifyrecord").size());
        // a reconciled collaborative bill is refused; an org on the new write-off plan keeps its values
        assertTrue(out, out.contains("3: CMPL-3已对账开票"));
        assertEquals(0, new BigDecimal("-1").compareTo(qty(4L, "unverifyqty")));
        // a red bill without a source is not sent to payables, yet its reset is kept
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(5L, "returnqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(5L, "joinpriceqty")));
    }
}
