/*
 * Runs the bill-parameter upgrade scenarios through Scenarios.run and checks only the printed
 * output text. The first scenario confirms that an unbound service is reported and that parameter
 * records are printed for several forms. The second confirms that a malformed parameter makes step
 * 1 report failure while step 2 still prints a record for a later form.
 */
package kd.scmc.im.mservice.upgrade;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.Scenarios;

/** J28: the upgrade inserts missing bill parameters and updates existing ones. */
public class BIllTypeServiceTest {
    @Test
    public void insertsMissingAndUpdatesExistingParameters() {
        String out = Scenarios.run("j28-billparameter-upgrade.json");
        // only the upgrade services named in the bindings run
        assertTrue(out, Scenarios.step(out, 2).contains("MdcDeleteInvStatusServiceImpl is no bound upgrade service"));
        // The printed fdata is matched as exact text, so its key order and quoting must match.
        assertTrue(out, out.contains("fformid=im_mdc_mftproorder fdata={\"_Type_\":\"bos_billparametertpl\","
                + "\"onlyrunconditionrule\":true,\"pagesize\":\"50\"}"));
        for (String form : new String[] {"im_mdc_mftomreqapplybill", "im_mdc_mftreturnapplybill",
                "im_mdc_mftfeedorder", "im_mdc_mftreturnorder", "im_mdc_mftmanuinbill"}) {
            assertTrue(out, out.contains("fformid=" + form + " fdata={\"showmodal\":false"));
        }
    }

    @Test
    public void malformedParameterFailsUpgradeAndLaterBillsAreRepaired() {
        String out = Scenarios.run("j28-billparameter-upgrade-malformed.json");
        assertTrue(out, Scenarios.step(out, 1).contains("upgrade: success=false"));
        assertTrue(out, Scenarios.step(out, 2).contains("fformid=im_mdc_mftmanuinbill"));
    }
}
