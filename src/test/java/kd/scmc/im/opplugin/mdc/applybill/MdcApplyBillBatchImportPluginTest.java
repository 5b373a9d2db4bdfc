package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J3: of four imported application bills the one not in status A and a faulty one are reported at their rows, the other two saved. */
public class MdcApplyBillBatchImportPluginTest {
    @Test
    public void importKeepsOnlyStatusA() {
        String out = Scenarios.run("j3-applybill-import.json");
        assertTrue(out, out.contains("import type new, locks [flexpanelap6], row 2: “billstatus”填写不正确，不允许直接导入非暂存状态的单据。, row 5: 数据包校验出现异常，请查看日志分析。], failed 2"));
        assertEquals(2, Store.get().all("im_mdc_mftreqapplybill").size());
        assertTrue(out, out.contains("billno=IMP-1") && out.contains("billno=IMP-3") && !out.contains("billno=IMP-2"));
        // a bill refused for its status is not removed a second time when its rows are faulty too
        assertTrue(out, Scenarios.step(out, 3).contains("row 1: “billstatus”填写不正确，不允许直接导入非暂存状态的单据。], failed 1, saved []"));
    }
}
