/*
 * Runs the application-bill audit scenario and checks both the printed validator errors and the
 * stored bills afterwards: bill 1 ends in status A, bill 2 in status B.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J1: audit and unaudit of an application bill against its stock list. */
public class MdcApplyBillAuditOpTest {
    @Test
    public void auditNeedsAuditedStockListAndUnauditResetsRows() {
        String out = Scenarios.run("j1-applybill-audit.json");
        assertTrue(out, out.contains("Error [MdcApplyBillValidator] 2: 对应的流程用料清单未审核，审核失败。"));
        DynamicObject audited = Store.get().find("im_mdc_mftreqapplybill", 1L);
        assertEquals("A", audited.getString("billstatus"));
        assertEquals("A", audited.getDynamicObjectCollection("billentry").get(0).getString("rowstatus"));
        // Row status C is checked only in the printed output, because the stored row of bill 1
        // reads A by the end of the scenario.
        assertTrue(out, out.contains("rowstatus=C"));
        assertEquals("B", Store.get().find("im_mdc_mftreqapplybill", 2L).getString("billstatus"));
    }
}
