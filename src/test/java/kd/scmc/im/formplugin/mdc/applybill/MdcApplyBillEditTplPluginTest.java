/*
 * Checks the application bill form by running one scenario for the whole class and matching text
 * in the output of chosen steps. Scenarios.step cuts the output from the "== step n:" header to
 * the next one. The numbers therefore follow the step order of the scenario file, so adding a step
 * there shifts every later assertion.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J32-J34: the application bill form's defaults, order picking, field rules, and entry close / unclose. */
public class MdcApplyBillEditTplPluginTest {
    private static String out;

    @BeforeClass
    public static void run() {
        out = Scenarios.run("j32-j34-applybill-form.json");
    }

    @Test
    public void j32NewBillGetsDefaults() {
        // Step 1 opens a new bill, and the expected defaults include status A, org, accounting
        // org, applicant, department, material type, bill type and business type.
        assertTrue(out, Scenarios.step(out, 1).contains("fields: billstatus=A org=ORG-100 accountorg=CO-900 applyuser=U7 applydept=D-501 "
                + "materialtype=A billtype=im_mdc_mftreqapplybill_BT_S biztype=320"));
        assertTrue(out, Scenarios.step(out, 1).contains("locked: [billtype]"));
    }

    @Test
    public void j33PickedAndTypedOrdersAndSubstituteFillRows() {
        String picked = Scenarios.step(out, 5);
        // Picked order MO-1 fills row 0 with its entry 3011 and stock list ST-1 (id 401); MO-2
        // then fills row 1.
        assertTrue(out, picked.contains("billentry[0]: seq=1 isadd=1 orderno=MO-1 orderid=301 orderentryid=3011 orderentryseq=1 "
                + "srcbillnumber=ST-1 mainbillnumber=ST-1 mainbillid=401"));
        assertTrue(out, picked.contains("billentry[1]: seq=2 isadd=1 orderno=MO-2 orderid=302 orderentryid=3021"));
        assertTrue(out, Scenarios.step(out, 7).contains("billentry[2]: seq=3 isadd=1 orderno=MO-3 orderid=303 orderentryid=3031 "
                + "orderentryseq=1 srcbillnumber=ST-3 mainbillnumber=ST-3 mainbillid=403"));
        // the substitute material picked for the row of MO-3, from its stock list (mainbillid)
        assertTrue(out, Scenarios.step(out, 10).contains("materialreplace=PRD-2 materialrep=PRD-2 stockentryid=4031 stockentryseq=1 stockbillno=ST-3"));
        // process-order layout: the substitute picked from im_mdc_mftstockf7 fills the row
        assertTrue(out, Scenarios.step(out, 33).contains("materialreplace=SUB-3 materialrep=SUB-3 stockentryid=901 stockentryseq=2 stockbillno=ST-3"));
        // a picked order entry without a component list (MO-4) is skipped; MO-1 fills the row
        assertTrue(out, Scenarios.step(out, 43).contains("billentry[0]: seq=1 isadd=1 orderno=MO-1 orderid=301 orderentryid=3011"));
    }

    @Test
    public void j34FieldRules() {
        // The quantities agree on one ratio of 12 base units per unit: 48/4 = 12 for audit and
        // unpicked amounts, and 60/5 = 12 for baseqty and qty.
        assertTrue(out, Scenarios.step(out, 14).contains("auditbaseqty=48 baseqty=60 unpickqty=4 unpickbaseqty=48 qty=5 auditqty=4"));
        assertTrue(out, Scenarios.step(out, 15).contains("F7 warehouse offers [WH-600]"));
        assertTrue(out, Scenarios.step(out, 16).contains("location#0"));
        assertTrue(out, Scenarios.step(out, 18).contains("F7 backfeedreason offers [R-FEED]"));
        assertTrue(out, Scenarios.step(out, 19).contains("confirm (OKCancel): 切换库存组织将清除物料明细信息，是否切换？"));
        // After the switch prompt, step 20 still shows ORG-100 with its third row, while step 22
        // shows ORG-200 and no rows left.
        assertTrue(out, Scenarios.step(out, 20).contains("invorg=ORG-100") && Scenarios.step(out, 20).contains("billentry[2]"));
        assertTrue(out, Scenarios.step(out, 22).contains("invorg=ORG-200") && !Scenarios.step(out, 22).contains("billentry[0]"));
        // the warehouse's registered locations, without location 0
        assertTrue(out, Scenarios.step(out, 35).contains("F7 location offers [L-701, L-702] (filters [id in [701, 702]])"));
        assertTrue(out, Scenarios.step(out, 38).contains("F7 outlocation offers [L-703]"));
    }

    @Test
    public void j34EntryCloseAndUnclose() {
        // Closing marks row id 52 with rowclosestatus B; after step 27 it is back to A while row
        // 51 stays B.
        assertTrue(out, Scenarios.step(out, 25).contains("billentry[1]: id=52 seq=2 rowclosestatus=B"));
        String unclosed = Scenarios.step(out, 27);
        assertTrue(out, unclosed.contains("billentry[0]: id=51 seq=1 rowclosestatus=B") && unclosed.contains("billentry[1]: id=52 seq=2 rowclosestatus=A"));
    }
}
