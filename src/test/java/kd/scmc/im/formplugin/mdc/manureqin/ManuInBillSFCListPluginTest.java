package kd.scmc.im.formplugin.mdc.manureqin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J29: the in-bill list keeps its own bill type, refreshes after updatebfstatus, and a lookup from the tracker drops the domain filter. */
public class ManuInBillSFCListPluginTest {
    @Test
    public void listFiltersByOwnBillTypeAndLookupDropsDomainFilter() {
        String out = Scenarios.run("j29-j30-inbill-list.json");
        String first = Scenarios.step(out, 1);
        assertTrue(out, first.contains("rows: [IN-1, IN-2, IN-4]"));
        String refresh = Scenarios.step(out, 5);
        assertTrue(out, refresh.split("list shows").length == 3);
        assertTrue(out, Scenarios.step(out, 6).contains("rows: [IN-1, IN-2, IN-4, IN-5]"));
    }
}
