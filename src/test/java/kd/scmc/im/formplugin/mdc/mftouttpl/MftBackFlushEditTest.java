package kd.scmc.im.formplugin.mdc.mftouttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J37, J38: the back-flush form's query, generate and reverse through the progress form, and close. */
public class MftBackFlushEditTest {
    private static String out;

    @BeforeClass
    public static void run() {
        out = Scenarios.run("j37-j38-backflush-form.json");
    }

    @Test
    public void j37QueryListsRowsWithTheQuantityDue() {
        assertTrue(out, Scenarios.step(out, 2).contains("tip: 请录入生产组织。"));
        String q = Scenarios.step(out, 4);
        // X: 10 completed x 200 / 100 = 20 due, 5 already issued
        assertTrue(out, q.contains("materialid=X stockentryid=201"));
        assertTrue(out, q.contains("canbfqty=20.00 bfclose=0") && q.contains("actissuebfqty=5.0 unbfqty=15.00 nowbfqty=15.00 bfratio=25.0000 bfflag=B"));
        assertTrue(out, q.contains("canbfqty=10.00 bfclose=0") && q.contains("actissuebfqty=0 unbfqty=10.00 nowbfqty=10.00 bfratio=0.0000 bfflag=A"));
        // all source types: the return bill's rows join, the in-bill keeps what its requisition bill issued
        String all = Scenarios.step(out, 20);
        assertTrue(out, all.contains("sourcebillno=RET-1") && all.contains("sourcebillentry=G"));
        assertTrue(out, all.contains("sourcebillno=IN-1") && all.contains("actissuebfqty=5.0 unbfqty=15.00"));
    }

    @Test
    public void j37AllSourcesReadReturnRowsAfterReportRows() {
        // a process report's row comes before the return bill's, which still reads its own entry and quantity
        String q = Scenarios.step(Scenarios.run("j37-backflush-form-allsources.json"), 4);
        assertTrue(q, q.contains("sourcebillno=PR-1") && q.contains("sourcebillentry=C"));
        assertTrue(q, q.contains("productqty=2.0 materialid=X stockentryid=201 stockid=200 sourcebillid=310 sourcebillentryid=311 sourcebillentry=G"));
    }

    @Test
    public void j38GenerateReverseAndClose() {
        String gen = Scenarios.step(out, 8);
        assertTrue(out, gen.contains("progress 100%") && gen.contains("form closed"));
        assertTrue(out, gen.contains("shows ListShowParameter[im_mdc_backflushlog"));
        assertTrue(out, gen.matches("(?s).*changed im_mdc_mftproorder#\\d+: .*material=bd_material:6.*qty=15\\.00.*material=bd_material:7.*qty=10\\.00.*"));
        assertTrue(out, gen.contains("bfstatus=A"));
        // the saved requisition bill is numbered by its code rule
        assertTrue(out, gen.matches("(?s).*changed im_mdc_mftproorder#\\d+: \\{[^\n]*billno=im_mdc_mftproorder-\\d+.*"));
        assertTrue(out, Scenarios.step(out, 11).contains("当前所选数据行都已倒冲完成或倒冲关闭") && Scenarios.step(out, 11).contains("operation generate cancelled"));
        String un = Scenarios.step(out, 14);
        assertTrue(out, un.matches("(?s).*changed im_mdc_mftproorder#\\d+ \\(deleted\\).*"));
        assertFalse(out, un.contains("im_mdc_mftproorder#400 (deleted)"));
        assertTrue(out, Scenarios.step(out, 17).contains("bfclose=1, stockentryid=202"));
        assertTrue(out, Scenarios.step(out, 18).contains("materialid=Y") && Scenarios.step(out, 18).contains("canbfqty=10.00 bfclose=1"));
        // the outsourcing form keeps its close flag across a query too
        assertTrue(out, Scenarios.step(out, 26).contains("sourcebillno=OMIN-1") && Scenarios.step(out, 26).contains("canbfqty=10.00 bfclose=1"));
    }

    @Test
    public void j38LotMatchingKeepsTheLotTypedOnTheRow() {
        // 15 of X due, lot L2 typed on the row: all 15 come from L2, none from L1 (12, first by lot order)
        String gen = Scenarios.step(Scenarios.run("j38-backflush-form-lot.json"), 8);
        assertTrue(gen, gen.matches("(?s).*changed im_mdc_mftproorder#\\d+: [^\n]*qty=15\\.0, baseqty=15\\.00, [^\n]*lotnumber=L2.*")
                && !gen.contains("lotnumber=L1"));
    }

    @Test
    public void j38EachBatchPushesOnlyItsOwnRows() {
        // three rows generated in batches of two: component X of RET-1 is returned once, the second batch
        // pushes Y alone
        int returned = 0;
        for (String line : Scenarios.step(out, 35).split("\n")) {
            if (line.contains("changed im_mdc_mftreturnorder#")) {
                returned += line.split("mainbillentryid=201,", -1).length - 1;
            }
        }
        assertEquals(out, 1, returned);
    }
}
