package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J18: audit of outsourcing completions against their orders, component lists and change bills. */
public class OmCmplInBillAuditOrUnauditOpTest {

    @Test
    public void auditChecksIssuedComponentsAndMovesBookDate() {
        String out = Scenarios.run("j18-omcmplin-audit.json");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // issued components cover the completion: audited, book date and consumed quantity written
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 1L).getString("billstatus"));
        assertEquals("2026-12-01", day.format(Scenarios.row("om_mftorder", 800L, "treeentryentity").getDate("beginbookdate")));
        // a second bill on the order with a by-product row of no order entry is audited too: 10 + 5 consumed
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 9L).getString("billstatus"));
        assertEquals(0, new BigDecimal("15").compareTo(Scenarios.row("om_mftstock", 900L, "stockentry").getBigDecimal("useqty")));
        // the picking sets of the order entry are recomputed (50 of 100 issued: 50 sets, partly picked)
        assertEquals(0, new BigDecimal("50").compareTo(Scenarios.row("om_mftorder", 800L, "treeentryentity").getBigDecimal("pickingpairs")));
        assertEquals("B", Scenarios.row("om_mftorder", 800L, "treeentryentity").getString("pickstatus"));
        // components short: refused under control B (also behind a bill with an added row), warned and audited under control A
        assertTrue(out, out.contains("Error [OmCmplInBillValidator] 2: 存在未完全领料的物料"));
        assertEquals("B", Store.get().find("im_mdc_omcmplinbill", 2L).getString("billstatus"));
        assertTrue(out, out.contains("Warning [OmCmplInBillValidator] 3: 存在未完全领料的物料"));
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 3L).getString("billstatus"));
        // bill 6 (the 5th): its dated order gets the 5th, not the earliest date of its other, undated order (bill 3, the 2nd)
        assertEquals("2026-12-05", day.format(Scenarios.row("om_mftorder", 840L, "treeentryentity").getDate("beginbookdate")));
        // an unaudited change bill of the order entry refuses the audit
        assertTrue(out, out.contains("4: 委外完工入库单第1分录对应的委外工单分录存在未审核的工单变更单，审核失败。"));
        assertEquals("B", Store.get().find("im_mdc_omcmplinbill", 4L).getString("billstatus"));
        // a validator that throws (component list of base quantity 0) fails that audit alone; the next step runs
        assertTrue(out, Scenarios.step(out, 5).contains("result: success=false ids=[] message=/ by zero"));
        assertEquals("B", Store.get().find("im_mdc_omcmplinbill", 8L).getString("billstatus"));
        // an order with no component list: the picking recount fails apart, the audit stands
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 7L).getString("billstatus"));
        // a first row of no order does not stop the book date of the next row's order (the 20th of November)
        assertEquals("2026-11-20", day.format(Scenarios.row("om_mftorder", 860L, "treeentryentity").getDate("beginbookdate")));
        // a reverse bill audited with a short forward bill of the same order entry is not checked for components
        assertTrue(out, Scenarios.step(out, 11).contains("Error [OmCmplInBillValidator] 10: 存在未完全领料的物料"));
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 11L).getString("billstatus"));
        // two red bills of one blue bill: the rows of both are checked, the reconciled one is refused
        assertTrue(out, Scenarios.step(out, 12).contains("14: CMPL-14上游蓝单已对账开票"));
        assertEquals("B", Store.get().find("im_mdc_omcmplinbill", 14L).getString("billstatus"));
        // a red bill of two blue bills whose first blue bill is reconciled is refused
        assertTrue(out, Scenarios.step(out, 13).contains("16: CMPL-16上游蓝单已对账开票"));
        assertEquals("B", Store.get().find("im_mdc_omcmplinbill", 16L).getString("billstatus"));
    }
}
