package kd.scmc.im.formplugin.mdc.applybill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J35: the return application bill gets its defaults and a first row with its quality org, check-back from the inspection setting, asks before an invorg switch, and closes the chosen rows. */
public class MdcReturnApplyBillEditTplPluginTest {
    @Test
    public void returnBillRules() {
        String out = Scenarios.run("j35-returnapply-form.json");
        // the new bill opens with a row, which gets the quality org; the material brings its master for the check-back
        assertTrue(out, Scenarios.step(out, 1).contains("accountorg=CO-900 applyuser=U7 applydept=D-501"));
        assertTrue(out, Scenarios.step(out, 1).contains("billentry[0]: seq=1 qcorg=QC-300"));
        assertTrue(out, Scenarios.step(out, 3).contains("checkback=1 material=MAT-1 materialmasterid=MAT-1"));
        assertTrue(out, Scenarios.step(out, 5).contains("confirm (OKCancel): 切换库存组织将清除物料明细信息，是否切换？"));
        String yes = Scenarios.step(out, 6);
        assertTrue(out, yes.contains("invorg=ORG-200") && !yes.contains("billentry[0]"));
        assertTrue(out, Scenarios.step(out, 9).contains("billentry[0]: id=61 seq=1 rowclosestatus=B"));
        // a picked order entry without a component list is skipped; the next one fills the row
        assertTrue(out, Scenarios.step(out, 14).contains("billentry[0]: seq=1 qcorg=QC-300 checkback=0 orderno=MO-1 orderid=301 orderentryid=3012"));
    }
}
