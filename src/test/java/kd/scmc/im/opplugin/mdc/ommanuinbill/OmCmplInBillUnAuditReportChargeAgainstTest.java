package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J19, J20, J21: unaudit, process report generation and red-flush of outsourcing completions. */
public class OmCmplInBillUnAuditReportChargeAgainstTest {
    @Test
    public void unauditGenerateReportAndChargeAgainst() {
        String out = Scenarios.run("j19-j21-omcmplin-unaudit-report-chargeagainst.json");
        // J19: the receipt of the model-C bill is deleted, that of the model-A bill stays
        assertNull(Store.get().find("pur_instock", 500L));
        assertNotNull(Store.get().find("pur_instock", 501L));
        assertEquals("A", Store.get().find("im_mdc_omcmplinbill", 1L).getString("billstatus"));
        assertEquals("D", Store.get().find("im_mdc_omcmplinbill", 1L).getDynamicObjectCollection("billentry").get(0)
                .getString("backflushstatus"));
        // J20: one report for the model-B bill, none for the charge-off bill, no second one
        assertTrue(out, out.contains("4: 已冲销单据不允许生成工序汇报。"));
        assertTrue(out, out.contains("2: 第1行已生成汇报单，无需生成。"));
        assertTrue(out, Scenarios.step(out, 9).contains("6: 第1行存在汇报资源调整单不允许生成工序汇报。"));
        DynamicObject report = Store.get().find("sfc_processreportbill", 100000L);
        assertEquals(2, report.getDynamicObjectCollection("sumentry").size());
        // J19: refused while the report is not charged off
        assertTrue(out, out.contains("2: 第1行分录存在自动生成的工序汇报单，反审核失败。"));
        assertEquals("C", Store.get().find("im_mdc_omcmplinbill", 2L).getString("billstatus"));
        // J21: the audited report row of the open order entry is reversed, the closed one kept
        assertTrue(out, out.contains("5: 第1行分录关联的工序汇报单PR-610未审核，不允许冲销。"));
        assertTrue(out, out.contains("4: 冲销单据不允许再冲销。"));
        DynamicObjectCollection rows = report.getDynamicObjectCollection("sumentry");
        assertTrue(rows.get(0).getBoolean("ischargeoffed"));
        assertTrue(!rows.get(1).getBoolean("ischargeoffed"));
        DynamicObject red = Store.get().find("sfc_processreportbill", 100003L);
        assertTrue(red.getBoolean("ischargeoff"));
        assertEquals(1, red.getDynamicObjectCollection("sumentry").size());
        assertEquals(0, new BigDecimal("-5").compareTo(red.getDynamicObjectCollection("sumentry").get(0).getBigDecimal("qty")));
        // the red-flushed bill is charged off: a second red-flush is refused
        assertTrue(out, Scenarios.step(out, 8).contains("Error [OmManuInChargeagainstValidator] 2: 单据已被冲销，不允许重复冲销。"));
    }
}
