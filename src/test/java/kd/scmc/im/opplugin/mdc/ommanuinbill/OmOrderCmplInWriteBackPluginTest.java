/*
 * Runs the j24 scenario once, then reads the stored bills: outsourcing order 600 must have closer
 * 1 and a close date, and purchase order 700 must be closed ("B") at its header and first row;
 * outsourcing order 610 must have no closer or close date, and purchase order 710 stays "A".
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J24: the write-back from the outsourcing completion sets and clears the orders' closer and close date. */
public class OmOrderCmplInWriteBackPluginTest {
    @Test
    public void auditSetsAndUnauditClearsCloser() {
        // The returned log is not kept, so a failed step shows up only through the field
        // assertions below.
        Scenarios.run("j24-omorder-close-writeback.json");
        DynamicObject closed = Store.get().find("pm_om_purorderbill", 600L);
        assertEquals(1L, closed.getLong("closer"));
        assertNotNull(closed.get("closedate"));
        DynamicObject po = Store.get().find("pur_order", 700L);
        assertEquals("B", po.getString("closestatus"));
        assertEquals("B", po.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        DynamicObject open = Store.get().find("pm_om_purorderbill", 610L);
        assertNull(open.get("closer"));
        assertNull(open.get("closedate"));
        assertEquals("A", Store.get().find("pur_order", 710L).getString("closestatus"));
    }
}
