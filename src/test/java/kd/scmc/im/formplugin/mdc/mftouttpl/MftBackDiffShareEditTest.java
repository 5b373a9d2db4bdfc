package kd.scmc.im.formplugin.mdc.mftouttpl;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J39, J40: the difference-share bill's query and quantities, then share, generate and their reversal. */
public class MftBackDiffShareEditTest {
    private static String out;

    @BeforeClass
    public static void run() {
        out = Scenarios.run("j39-j40-diffshare.json");
    }

    @Test
    public void j39QueryListsStockAndOrdersAndDerivesTheDifference() {
        String q = Scenarios.step(out, 2);
        assertTrue(out, q.contains("billentry1[0]: seq=1 orderno=MO-1") && q.contains("inbasenum=10.0 difshare1=1"));
        assertTrue(out, q.contains("materielmasterid=X warehouse=W1 unit=pcs invaccnum=100.0 inventorynum=100.0 difnum=0.0"));
        assertTrue(out, Scenarios.step(out, 3).contains("inventorynum=112.0 difnum=-12.0 waitsharenum=-12.0") && Scenarios.step(out, 3).contains("difshare=1"));
        // a re-query keeps the count typed on a row (new bill on ORG2: the row's material is inventory info 60, its master 6)
        assertTrue(out, Scenarios.step(out, 29).contains("inventorynum=112.0 difnum=-12.0") && Scenarios.step(out, 29).contains("ischange=1"));
    }

    @Test
    public void j40ShareGenerateAndReverse() {
        assertTrue(out, Scenarios.step(out, 9).contains("success: 分摊成功1条。") && Scenarios.step(out, 9).contains("sharestatus=C"));
        assertTrue(out, Scenarios.step(out, 10).contains("fstockentryid=201 factsharenum=-12.0000000000 fsharestatus=C fassignstauts=A"));
        String gen = Scenarios.step(out, 13);
        assertTrue(out, gen.contains("成功1条，失败0条"));
        assertTrue(out, gen.matches("(?s).*changed im_mdc_mftreturnorder#\\d+: \\{.*billstatus=C.*srcbillentity=im_mdc_backdifshare.*qty=12.*"));
        assertTrue(out, Scenarios.step(out, 14).contains("fassignstauts=C fassignnum=-12.0000000000"));
        String ungen = Scenarios.step(out, 18);
        assertTrue(out, ungen.contains("成功1张，失败0张") && ungen.matches("(?s).*im_mdc_mftreturnorder#\\d+ \\(deleted\\).*"));
        assertTrue(out, Scenarios.step(out, 22).contains("success: 取消分摊成功1条。") && Scenarios.step(out, 22).contains("sharestatus=A"));
        assertTrue(out, Scenarios.step(out, 23).contains("row: n=0"));
    }
}
