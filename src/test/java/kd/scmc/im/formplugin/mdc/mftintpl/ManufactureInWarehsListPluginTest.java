package kd.scmc.im.formplugin.mdc.mftintpl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/**
 * J30: a scheme list keeps its bill type; copy of a sourced in-bill or return bill is refused, of one whose rows
 * name no source allowed; backflushout needs one production org and opens the back-flush form.
 */
public class ManufactureInWarehsListPluginTest {
    @Test
    public void copyRefusedAndBackflushoutByProductionOrg() {
        String out = Scenarios.run("j29-j30-inbill-list.json");
        assertTrue(out, out.contains("tip: 关联单据生成的“完工入库单”不允许复制。\n    operation copy cancelled"));
        assertTrue(out, out.contains("tip: 执行“倒冲领料”时，生产组织需保持一致。\n    operation backflushout cancelled"));
        assertTrue(out, out.contains("shows BillShowParameter[im_mdc_backflushform {bfBillnosList=[IN-1, IN-2], "
                + "productionOrg=100, billType=im_mdc_mftmanuinbill}] ADDNEW"));
        // a list opened with a scheme keeps its own bill type: the return bill IN-3 of scheme S1 stays out
        assertTrue(out, Scenarios.step(out, 7).contains("rows: [IN-1]\n"));
        assertTrue(out, Scenarios.step(out, 9).contains("operation copy cancelled"));
        assertTrue(out, Scenarios.step(out, 10).contains("[form im_mdc_mftreturnbill"));
    }
}
