/*
 * Runs the duplicate-status scenario once and checks which status entries are listed and which
 * rows remain after deletes.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J41: the tool lists status entries that stand twice in a scheme; delete removes the chosen ones. */
public class InvStatusRepeatDealEditTest {
    private static String out;

    @BeforeClass
    public static void run() {
        out = Scenarios.run("j41-invstatus-repeat.json");
    }

    @Test
    public void j41ListsDuplicatesAndDeletesTheChosenOnes() {
        String listed = Scenarios.step(out, 1);
        // Status 501 stands in subentries 11 and 12 and status 502 in 13 and 14, so all four are
        // listed, while subentry 21 is not.
        assertTrue(out, listed.contains("subentryid=11 invstatusid=501") && listed.contains("subentryid=12 invstatusid=501"));
        assertTrue(out, listed.contains("subentryid=13 invstatusid=502") && listed.contains("subentryid=14 invstatusid=502"));
        assertFalse(out, listed.contains("subentryid=21"));
        String left = Scenarios.step(out, 4);
        // two chosen duplicates of different statuses are both deleted
        assertTrue(out, left.contains("fentryid=11 ") && left.contains("fentryid=13 ") && !left.contains("fentryid=12 ") && !left.contains("fentryid=14 "));
        assertTrue(out, Scenarios.step(out, 5).contains("subentryid=32 invstatusid=601"));
        // After step 8 only row 31 remains, so subentry 32, listed as a duplicate of status 601 in
        // step 5, was deleted.
        assertTrue(out, Scenarios.step(out, 8).contains("row: fentryid=31") && !Scenarios.step(out, 8).contains("fentryid=32"));
    }
}
