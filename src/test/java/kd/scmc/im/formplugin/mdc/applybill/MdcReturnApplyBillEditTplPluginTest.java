package kd.scmc.im.formplugin.mdc.applybill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J35: the return application bill gets its defaults, check-back from the inspection setting, and asks before an invorg switch. */
public class MdcReturnApplyBillEditTplPluginTest {
    @Test
    public void returnBillRules() {
        String out = Scenarios.run("j35-returnapply-form.json");
        assertTrue(out, Scenarios.step(out, 1).contains("accountorg=CO-900 applyuser=U7 applydept=D-501"));
        assertTrue(out, Scenarios.step(out, 4).contains("material=MAT-1 materialmasterid=MAT-1 checkback=1"));
        assertTrue(out, Scenarios.step(out, 6).contains("confirm (OKCancel): 切换库存组织将清除物料明细信息，是否切换？"));
        String yes = Scenarios.step(out, 7);
        assertTrue(out, yes.contains("invorg=ORG-200") && !yes.contains("billentry[0]"));
    }
}
