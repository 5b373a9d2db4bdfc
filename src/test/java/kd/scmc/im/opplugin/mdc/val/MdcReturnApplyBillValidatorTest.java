package kd.scmc.im.opplugin.mdc.val;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J2: submit and audit checks of a return application bill. */
public class MdcReturnApplyBillValidatorTest {
    @Test
    public void quantityAndStockListChecks() {
        String out = Scenarios.run("j2-returnapply-validator.json");
        // each row's list is looked up in its own entity: component and process lists in one batch, and beside an unlinked row
        assertTrue(out, Scenarios.step(out, 1).contains("result: success=false ids=[1, 5]"));
        assertTrue(out, out.contains("RET-2：请填写“物料明细”第1行“申请数量”。"));
        assertTrue(out, out.contains("3: 未生成对应的组件清单。"));
        assertTrue(out, out.contains("STOCK-200：对应的组件清单未审核，提交失败。"));
        assertTrue(out, out.contains("STOCK-200：对应的组件清单未审核，审核失败。"));
        // the production info of MAT6 belongs to another org
        assertTrue(out, out.contains("7: 生产组织未创建第1行物料明细MAT6的物料生产信息。"));
        assertEquals("C", Store.get().find("im_mdc_mftreturnapplybill", 1L).getString("billstatus"));
        assertEquals("", Store.get().find("im_mdc_mftreturnapplybill", 4L).getString("billstatus"));
        // a bill with no component list is still refused for a zero quantity
        assertTrue(out, Scenarios.step(out, 3).contains("8: RET-8：请填写“物料明细”第1行“申请数量”。"));
    }
}
