package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J23, J25: saving recalculates prices, discounts, amounts, taxes and local amounts. */
public class OmCmPlinBillSaveOpTest {

    private static BigDecimal field(String entity, long id, int row, String key) {
        return Store.get().find(entity, id).getDynamicObjectCollection("billentry").get(row).getBigDecimal(key);
    }

    private static void assertAmounts(String entity, long id, String amount, String tax, String total) {
        assertEquals(0, new BigDecimal(amount).compareTo(field(entity, id, 0, "amount")));
        assertEquals(0, new BigDecimal(tax).compareTo(field(entity, id, 0, "taxamount")));
        assertEquals(0, new BigDecimal(total).compareTo(field(entity, id, 0, "amountandtax")));
    }

    @Test
    public void saveRecalculatesAndRefusesAmountsOverTheMaximum() {
        String out = Scenarios.run("j23-j25-omcmplin-save.json");
        // J23: qty 10, tax-inclusive price 11.3, 13% -> 100 + 13 = 113; local amounts at rate 7
        assertAmounts("im_mdc_omcmplinbill", 1L, "100", "13", "113");
        assertEquals(0, new BigDecimal("10").compareTo(field("im_mdc_omcmplinbill", 1L, 0, "price")));
        assertEquals(0, new BigDecimal("791").compareTo(field("im_mdc_omcmplinbill", 1L, 0, "curamountandtax")));
        // 20% rate discount on 3 x 10: discount 6, total 24, actual price 8
        assertEquals(0, new BigDecimal("6").compareTo(field("im_mdc_omcmplinbill", 1L, 1, "discountamount")));
        assertEquals(0, new BigDecimal("8").compareTo(field("im_mdc_omcmplinbill", 1L, 1, "actualtaxprice")));
        assertTrue(out, out.contains("价税合计超过系统预制最大值“9999999999999”"));
        assertEquals(0, BigDecimal.ZERO.compareTo(field("im_mdc_omcmplinbill", 2L, 0, "amountandtax")));
        // bills created by push (billcretype 0) keep their values
        assertEquals(0, BigDecimal.ONE.compareTo(field("im_mdc_omcmplinbill", 3L, 0, "amount")));
        // J25: the older outsourcing in-bill, untaxed price 10
        assertAmounts("im_mdc_ominbill", 5L, "100", "13", "113");
        DynamicObject old = Store.get().find("im_mdc_ominbill", 5L);
        assertTrue(old.getDate("lastupdatetime") != null);
        assertTrue(out, out.contains("金额超过系统预制最大值“9999999999999”"));
        assertAmounts("im_mdc_ominbill", 7L, "100", "13", "113");
        // unit discount 2 on 3 without tax, grossed up by 13.5% (not 14%): 6 x 1.135 = 6.81
        assertEquals(0, new BigDecimal("6.81").compareTo(field("im_mdc_omcmplinbill", 4L, 0, "discountamount")));
    }
}
