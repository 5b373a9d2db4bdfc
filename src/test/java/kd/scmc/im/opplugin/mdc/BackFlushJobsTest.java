package kd.scmc.im.opplugin.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J9-J11: back-flush of completions through AutoBackFlushOp, and conversion by production domain. */
public class BackFlushJobsTest {

    @Test
    public void j9AuditIssuesBackFlushComponents() {
        String out = Scenarios.run("j9-backflush-auto.json");
        List<DynamicObject> reqs = Store.get().all("im_mdc_mftproorder");
        assertEquals(out, 2, reqs.size());
        DynamicObject req = reqs.get(0);
        assertEquals("C", req.getString("billstatus"));
        // a process order's completion (domain E) issues through a requisition bill of domain E,
        // audited with the process order's material calculation
        assertEquals("E", reqs.get(1).getString("productiondomain"));
        assertEquals("C", reqs.get(1).getString("billstatus"));
        assertEquals(310L, reqs.get(1).getDynamicObjectCollection("billentry").get(0).getLong("srcbillid"));
        // 10 of 100 completed, 200 of X asked: 20 X; Y is not back-flushed
        assertEquals(1, req.getDynamicObjectCollection("billentry").size());
        DynamicObject row = req.getDynamicObjectCollection("billentry").get(0);
        assertEquals(6L, row.getDynamicObject("material").getPkValue());
        assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("baseqty")));
        assertEquals(300L, row.getLong("srcbillid"));
        assertEquals(301L, row.getLong("srcbillentryid"));
        assertEquals(201L, row.getLong("mainbillentryid"));
        assertEquals("C", Scenarios.row("im_mdc_mftmanuinbill", 300L, "billentry").getString("backflushstatus"));
    }

    @Test
    public void j9LastCompletionTakesTailAndMixedTransactionTypesAreRefused() {
        String out = Scenarios.run("j9-backflush-taildiff-tranmix.json");
        // third of 3 units: 10/3 rounds to 3.33, the tail rule (coefficient 2: up to 0.02 over) issues the 3.35 left
        DynamicObject row = Store.get().all("im_mdc_mftproorder").get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("3.35").compareTo(row.getBigDecimal("baseqty")));
        assertTrue(out, out.contains("分录对应的事务类型参数“倒冲失败中止审核”值，只能是唯一值。"));
        assertEquals("B", Store.get().find("im_mdc_mftmanuinbill", 400L).getString("billstatus"));
    }

    @Test
    public void j9MatchingRuleSplitsTheIssueOverLotsInStock() {
        String out = Scenarios.run("j9-backflush-matchrule.json");
        // 20 X against 12 in lot L1 and 15 in lot L2: both split rows pass the back-flush quantity check
        List<DynamicObject> reqs = Store.get().all("im_mdc_mftproorder");
        assertEquals(out, 1, reqs.size());
        List<DynamicObject> rows = reqs.get(0).getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        assertEquals("L1", rows.get(0).getString("lotnumber"));
        assertEquals(0, new BigDecimal("12").compareTo(rows.get(0).getBigDecimal("baseqty")));
        assertEquals("L2", rows.get(1).getString("lotnumber"));
        assertEquals(0, new BigDecimal("8").compareTo(rows.get(1).getBigDecimal("baseqty")));
        assertEquals("C", Scenarios.row("im_mdc_mftmanuinbill", 300L, "billentry").getString("backflushstatus"));
    }

    @Test
    public void j9FailedBackFlushStopsTheAuditWhenTheTransactionTypeSaysSo() {
        String out = Scenarios.run("j9-backflush-stop.json");
        // IN-1's component is issued from a warehouse the org has not set up: IN-1 stays unaudited, IN-2 goes on
        assertTrue(out, out.contains("Error [倒冲] 300: IN-1：第1行分录 自动倒冲失败,保存领料单失败：第1行分录所选的仓库没有权限，保存失败。"));
        assertTrue(out, out.contains("result: success=false ids=[310]"));
        assertEquals("B", Store.get().find("im_mdc_mftmanuinbill", 300L).getString("billstatus"));
        assertEquals("C", Store.get().find("im_mdc_mftmanuinbill", 310L).getString("billstatus"));
        assertEquals(1, Store.get().all("im_mdc_mftproorder").size());
    }

    @Test
    public void j9OutsourcingCompletionIssuesThroughAnOutsourcingOutBill() {
        String out = Scenarios.run("j9-backflush-outsourcing.json");
        List<DynamicObject> outs = Store.get().all("im_mdc_omoutbill");
        assertEquals(out, 1, outs.size());
        DynamicObject row = outs.get(0).getDynamicObjectCollection("billentry").get(0);
        // 5 of 50 completed, 100 asked: 10
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("baseqty")));
        assertEquals(801L, row.getLong("srcbillentryid"));
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 800L).getDynamicObjectCollection("billentry").get(0).getString("backflushstatus"));
    }

    @Test
    public void j9MixedOutsourcingBatchIssuesTheBlueBillAndReturnsTheRedOne() {
        String out = Scenarios.run("j9-backflush-outsourcing-mixed.json");
        // a red bill audited in the same batch takes the return target for itself only
        List<DynamicObject> outs = Store.get().all("im_mdc_omoutbill");
        assertEquals(out, 1, outs.size());
        assertEquals(801L, outs.get(0).getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
        List<DynamicObject> returns = Store.get().all("im_mdc_omreturnbill");
        assertEquals(out, 1, returns.size());
        DynamicObject row = returns.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(811L, row.getLong("srcbillentryid"));
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("baseqty")));
    }

    @Test
    public void j10ManualBackFlushAndReverse() {
        String out = Scenarios.run("j10-backflush-manual.json");
        assertTrue(out, out.contains("changed im_mdc_mftproorder#"));
        // the manual back-flush set the row's status, so the in-bill cannot be unaudited while its bill stands
        assertTrue(out, Scenarios.step(out, 2).contains("反审核失败，第[1]行分录已倒冲，请先反倒冲。"));
        // unbackflush unaudited and deleted the generated bill and reset the row
        assertTrue(out, out.contains("(deleted)"));
        assertTrue(out, Store.get().all("im_mdc_mftproorder").isEmpty());
        assertEquals("A", Scenarios.row("im_mdc_mftmanuinbill", 300L, "billentry").getString("backflushstatus"));
        // a simple-outsourcing in-bill's status comes from its component lists: a row without one is F
        List<DynamicObject> rows = Store.get().find("im_mdc_ominbill", 800L).getDynamicObjectCollection("billentry");
        assertEquals("C", rows.get(0).getString("backflushstatus"));
        assertEquals("F", rows.get(1).getString("backflushstatus"));
    }

    @Test
    public void j11PushTakesOnlyRowsOfTheProductionDomain() {
        String out = Scenarios.run("j11-push-domain.json");
        String[] pushes = out.split("== step [23]");
        assertTrue(out, pushes[0].contains("srcbillentryid=502") && !pushes[0].contains("srcbillentryid=501"));
        assertTrue(out, pushes[1].contains("srcbillentryid=501") && pushes[1].contains("srcbillentryid=502"));
        // the process-order rule narrows by material type with the same option
        assertTrue(out, pushes[2].contains("srcbillentryid=512") && !pushes[2].contains("srcbillentryid=511"));
    }
}
