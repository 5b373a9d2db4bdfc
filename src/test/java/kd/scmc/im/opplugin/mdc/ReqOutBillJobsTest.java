package kd.scmc.im.opplugin.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J4-J8: requisition-out bills run through their bound validators and plug-ins. */
public class ReqOutBillJobsTest {

    @Test
    public void j4SaveChecksUnitWarehouseLineType() {
        String out = Scenarios.run("j4-reqout-save.json");
        assertTrue(out, out.contains("Error [MFTReqOutUnitValidator] 102: 第1行分录“计量单位”和物料库存信息单位不匹配。"));
        assertTrue(out, out.contains("Error [MFTReqOutWarehouseValidator] 103: 第1行分录所选的仓库没有权限，保存失败。"));
        assertTrue(out, out.contains("Error [LineTypeInBizTypeValidator] 104: 第1行分录行类型“费用类”不存在于“普通领料”业务类型中，不允许“保存”。"));
        assertTrue(out, out.contains("result: success=true ids=[101]"));
        assertEquals("B", Store.get().find("im_mdc_mftproorder", 101L).getString("billstatus"));
        // an added row whose material's production info belongs to another org
        assertTrue(out, out.contains("Error [MFTReqOutStockBillValidator] 105: 生产组织未创建第1行物料明细seal的物料生产信息。"));
    }

    @Test
    public void j5AuditMovesBookDateAndRecomputesPicking() {
        String out = Scenarios.run("j5-reqout-audit.json");
        assertEquals("C", Store.get().find("im_mdc_mftproorder", 301L).getString("billstatus"));
        DynamicObject orderRow = Scenarios.row("pom_mftorder", 200L, "treeentryentity");
        assertEquals("2024-03-05 00:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(orderRow.getDate("beginbookdate")));
        // the order's split log gets the moved date too
        assertEquals(orderRow.getDate("beginbookdate"), Scenarios.row("pom_mftorder_splitlog", 250L, "billentry").getDate("beginbookdate"));
        // 10 issued of 20 demanded for an order quantity of 10: 5 sets, partly picked
        assertEquals(0, new BigDecimal("5").compareTo(orderRow.getBigDecimal("pickingpairs")));
        assertEquals("B", orderRow.getString("pickstatus"));
        assertTrue(out, out.contains("Error [MFTReqOutBillValidator] 302: 第1行分录生产工单非审核状态，审核失败。"));
        assertTrue(out, out.contains("Error [MFTDiffshareValidator] 303: 第1行分录是分摊下推，不允许手工反审核。"));
        // from a maintenance order: 20 issued of 20 demanded for 10, all sets picked
        DynamicObject mroRow = Scenarios.row("pom_mroorder", 220L, "treeentryentity");
        assertEquals(0, BigDecimal.TEN.compareTo(mroRow.getBigDecimal("pickingpairs")));
        assertEquals("C", mroRow.getString("pickstatus"));
        // an order entry without a component list (no units to look up) is recounted: nothing picked
        assertEquals("A", Scenarios.row("pom_mftorder", 230L, "treeentryentity").getString("pickstatus"));
        // a back-flushed requisition whose row has no component-list row: its manual unaudit is refused, once
        String backflushed = Scenarios.step(out, 6);
        assertTrue(out, backflushed.contains("Error [MFTReqProBillValidator] 305: 倒冲领料单，不允许手工反审核。"));
        assertEquals(out, backflushed.indexOf("倒冲领料单"), backflushed.lastIndexOf("倒冲领料单"));
    }

    @Test
    public void j6ChargeAgainstFollowsReturnControl() {
        String out = Scenarios.run("j6-reqout-chargeagainst.json");
        assertTrue(out, out.contains("result: success=true ids=[401]"));
        assertTrue(out, out.contains("Warning [MFTReqProBillValidator] 401: 第1行分录对应生产组件清单STK-1第1行分录“在制数量”为负"));
        // 402 follows a bill with an added row (no component-list row), on charge-against and on unaudit
        assertTrue(out, Scenarios.step(out, 2).contains("Error [MFTReqProBillValidator] 402: 第1行分录对应生产组件清单STK-3第1行分录“在制数量”为负，不允许冲销。"));
        assertTrue(out, Scenarios.step(out, 3).contains("Error [MFTReqProBillValidator] 402: 第1行分录对应生产组件清单STK-3第1行分录“在制数量”为负，不允许反审核。"));
        // the red-flushed requisition is charged off and no longer counts: the source in-bill is back to not back-flushed
        assertEquals("A", Scenarios.row("im_mdc_mftmanuinbill", 500L, "billentry").getString("backflushstatus"));
        // the requisition that an in-bill's audit back-flushed carries isbackflush: its red-flush resets the in-bill too
        assertTrue(out, Scenarios.step(out, 5).contains("backflushstatus=C"));
        assertEquals("A", Scenarios.row("im_mdc_mftmanuinbill", 300L, "billentry").getString("backflushstatus"));
    }

    @Test
    public void j7OutsourcingReturnAuditChargeAgainstAndWriteBack() {
        String out = Scenarios.run("j7-omoutbill.json");
        // 701 (audit) and 707 (charge-against) each follow a bill with an added row (no component-list row)
        assertTrue(out, out.contains("Error [OMReqOutBillValidator] 701: 第1行分录退料数量“6”减去委外组件清单补料数量“0”超过委外组件清单实发数量“5”，不允许审核。"));
        assertEquals("C", Store.get().find("im_mdc_omreturnbill", 702L).getString("billstatus"));
        assertEquals("B", Scenarios.row("om_mftorder", 600L, "treeentryentity").getString("pickstatus"));
        assertEquals("A", Scenarios.row("im_mdc_omcmplinbill", 750L, "billentry").getString("backflushstatus"));
        DynamicObject poRow = Scenarios.row("pm_om_purorderbill", 880L, "billentry");
        assertEquals("OUT-NEW", poRow.getString("consumebillno"));
        assertEquals(7041L, poRow.getLong("consumeentryid"));
        // red-flush and unaudit messages name the operation and the bill
        assertTrue(out, out.contains("Error [OMReqOutBillValidator] 707: 第1行分录对应委外组件清单 OSTK-1第1行分录在制数量为负，不允许冲销。"));
        assertTrue(out, out.contains("Error [OMReqOutBillValidator] 709: 委外领料出库单对应的委外工单OMO-2第1行的计划状态不为下达且业务状态不为正常，委外领料出库单反审核失败。"));
    }

    @Test
    public void j8SimpleOutsourcingRules() {
        String out = Scenarios.run("j8-omproorder.json");
        assertTrue(out, out.contains("Error [OmReqOutBillValidator] 1001: 第[1]行分录出库基本数量[4]+组件清单实发数量[5]"));
        assertTrue(out, out.contains("Error [OmReqBillValidatorUtil] 1003: 第1行分录委外订单行状态为“已关闭”或“已终止”，不允许审核。"));
        assertTrue(out, out.contains("Warning [OMReqProBillValidator] 1002:"));
        assertTrue(out, out.contains("Warning [OMReqReturnBillValidator] 1004:"));
        // 1006 and 1008 each follow a bill with an added row (no component list)
        assertTrue(out, out.contains("Error [OMReqProBillValidator] 1006: 第1行分录对应委外组件清单CL-2第1行分录“在制数量”为负，不允许反审核。"));
        assertTrue(out, out.contains("Error [OMReqReturnBillValidator] 1008: 第1行分录对应委外组件清单CL-2第1行分录在制数量为负，不允许审核。"));
        assertEquals("A", Store.get().find("im_mdc_omproorder", 1002L).getString("billstatus"));
        // a return of 9 against 2 issued is refused, the message showing the issued quantity
        assertTrue(out, out.contains("Error [OmReqOutBillValidator] 1009: 第[1]行分录退料数量[9]-组件清单补料数量[0]超过组件清单实发数量[2]，不允许审核。"));
    }

    @Test
    public void productionReturnOverIssuedIsRefused() {
        String out = Scenarios.run("j4-j6-mftreturnorder.json");
        // return control B: a negative work-in-process quantity blocks the submit
        assertTrue(out, out.contains("Error [MFTReqReturnBillValidator] 311: 第1行分录对应生产组件清单STK-1第1行分录在制数量为负，不允许提交。"));
        assertTrue(out, out.contains("Error [MFTReqOutBillValidator] 311: 第1行分录退料数量“12”减去组件清单补料数量“0”超过组件清单实发数量“10”，审核失败。"));
    }
}
