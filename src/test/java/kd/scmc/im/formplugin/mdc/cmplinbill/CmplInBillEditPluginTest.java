package kd.scmc.im.formplugin.mdc.cmplinbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J31: new in-bill forms get their bill entity; the prop form its bill type and domain E, hiding quality status B. */
public class CmplInBillEditPluginTest {
    @Test
    public void newInBillsGetDefaults() {
        String out = Scenarios.run("j31-inbill-form.json");
        assertTrue(out, out.contains("[form im_mdc_mftmanuinbill page 1]\n    fields: billstatus=A billentity=im_mdc_mftmanuinbill"));
        assertTrue(out, out.contains("fields: billstatus=A billentity=im_mdc_mftmanuinbill billtype=im_mdc_propmanuinbill_BT_S productiondomain=E"));
        assertTrue(out, out.contains("combo qualitystatus: [A, B(hidden), C]"));
    }
}
