package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/**
 * J36: the requisition-out bill defaults its owner, picks orders (refusing an unaudited component list) into rows that a
 * batch fill follows, fills types from the scheme, links to the order, filters the warehouse and unit F7s.
 */
public class MftReqOutBillEditTest {
    @Test
    public void requisitionOutForm() {
        String out = Scenarios.run("j36-reqoutbill-form.json");
        assertTrue(out, out.contains("fields: billstatus=A org=ORG-100 supplyowner=AO-900 billentity=im_mdc_mftproorder"));
        assertTrue(out, out.contains("tip: 生产工单[MO-3]所对应的组件清单[ST-3]未审核。"));
        assertTrue(out, out.contains("billentry[0]: seq=1 isadd=1 manubill=MO-1 manubillid=301 manuentryid=3011 manuentry=1 "
                + "srcbillnumber=ST-1 mainbillnumber=ST-1 mainbillid=401"));
        // the picked second order gets its own row, and the batch fill reaches the blank row after it
        String filled = Scenarios.step(out, 12);
        assertTrue(out, filled.contains("billentry[1]: seq=2 isadd=1 manubill=MO-2 manubillid=302"));
        assertTrue(out, filled.contains("billentry[2]: seq=3 isadd=1 manubill=MO-1 manubillid=301"));
        assertTrue(out, out.contains("outinvtype=IT-1 outownertype=bos_org outkeepertype=bos_org"));
        assertTrue(out, out.contains("shows BillShowParameter[pom_mftorder] VIEW pk 301"));
        // F7 filters: the inventory org's warehouses; the material's units
        assertTrue(out, out.contains("F7 warehouse offers [WH-600] ") && out.contains("F7 unit offers [pcs, box] "));
        // a picked order row with no component list is named, not skipped
        assertTrue(out, Scenarios.step(out, 18).contains("tip: 生产工单[MO-4]第[1]行无相应组件清单。"));
        // a picked workshop, then cleared: the name goes with the id
        assertTrue(out, Scenarios.step(out, 20).contains("workshop=Workshop A workshopid=1"));
        assertFalse(out, Scenarios.step(out, 21).contains("Workshop A"));
    }
}
