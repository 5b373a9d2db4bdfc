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
        assertTrue(out, q.contains("materielmasterid=X auxpty=0 lotnumber= warehouse=W1 ownertype= keepertype= unit=pcs invaccnum=100.0 inventorynum=100.0 difnum=0.0"));
        assertTrue(out, Scenarios.step(out, 3).contains("inventorynum=112.0 difnum=-12.0 waitsharenum=-12.0") && Scenarios.step(out, 3).contains("difshare=1"));
        // a query condition changed after the query blocks the save, naming the field
        assertTrue(out, Scenarios.step(out, 26).contains("tip: 基本信息中“indatestart”值已经被修改，请先查询再操作。"));
        // the form's unsaved filters are queried: zero-stock rows, then the stock at a date
        assertTrue(out, Scenarios.step(out, 29).contains("materielmasterid=X auxpty=0 lotnumber= warehouse=W2 ownertype= keepertype= unit=pcs invaccnum=0.0"));
        assertTrue(out, Scenarios.step(out, 32).contains("warehouse=W1 ownertype= keepertype= unit=pcs invaccnum=40.0"));
        // a re-query keeps the counts typed on rows (new bill on ORG2: the row's material is inventory info 60, its master 6),
        // also on a row without location, lot or project
        String again = Scenarios.step(out, 39);
        assertTrue(out, again.contains("inventorynum=112.0 difnum=-12.0") && again.contains("invaccnum=30.0 inventorynum=25.0 difnum=5.0")
                && !again.contains("ischange=0"));
    }

    @Test
    public void j40ShareGenerateAndReverse() {
        // X is 12 over the book (a return bill), Y 5 under (a requisition bill)
        assertTrue(out, Scenarios.step(out, 10).contains("success: 分摊成功2条。") && Scenarios.step(out, 10).contains("sharestatus=C"));
        assertTrue(out, Scenarios.step(out, 11).contains("fstockentryid=201 factsharenum=-12.0000000000 fsharestatus=C fassignstauts=A"));
        String gen = Scenarios.step(out, 14);
        assertTrue(out, gen.contains("成功2条，失败0条"));
        assertTrue(out, gen.matches("(?s).*changed im_mdc_mftreturnorder#\\d+: \\{.*billstatus=C.*srcbillentity=im_mdc_backdifshare.*qty=12.*"));
        assertTrue(out, gen.matches("(?s).*changed im_mdc_mftproorder#\\d+: \\{.*billstatus=C.*qty=5.*"));
        assertTrue(out, Scenarios.step(out, 15).matches("(?s).*fassignstauts=C fassignnum=-12.0000000000 fassignremark=下推生成退料单：im_mdc_mftreturnorder-\\d+,成功。.*"));
        String ungen = Scenarios.step(out, 19);
        assertTrue(out, ungen.contains("成功2张，失败0张") && ungen.matches("(?s).*im_mdc_mftreturnorder#\\d+ \\(deleted\\).*")
                && ungen.matches("(?s).*im_mdc_mftproorder#\\d+ \\(deleted\\).*"));
        assertTrue(out, Scenarios.step(out, 23).contains("success: 取消分摊成功2条。") && Scenarios.step(out, 23).contains("sharestatus=A"));
        assertTrue(out, Scenarios.step(out, 24).contains("row: n=0"));
    }
}
