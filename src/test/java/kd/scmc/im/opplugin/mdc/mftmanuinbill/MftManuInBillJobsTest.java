package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.scmc.im.Scenarios;

/** J12-J17: completion in-bills and return bills against their production orders. */
public class MftManuInBillJobsTest {

    private static DynamicObject orderRow(long orderId, int index) {
        return Store.get().find("pom_mftorder", orderId).getDynamicObjectCollection("treeentryentity").get(index);
    }

    private static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /** J12: audit raises the order row, adds the hand-added by-product row; unaudit reverses both. */
    @Test
    public void auditAndUnauditInBill() {
        String out = Scenarios.run("j12-mftmanuinbill-audit.json");
        assertTrue(out, out.contains("quainwaqty=10, producttype=C, taskstatus=D"));
        assertTrue(out, out.contains("producttype=B, taskstatus=B, unit=bd_measureunits:1, material=bd_materialmftinfo:60"));
        assertTrue(out, out.contains("Error [MftInBillOrderEntryBeginWorkVal] 2: 完工入库单第1行对应的生产工单行的任务状态不为开工/部分完工/完工。"));
        DynamicObjectCollection rows = Store.get().find("pom_mftorder", 100L).getDynamicObjectCollection("treeentryentity");
        assertEquals(1, rows.size());
        assertQty("0", rows.get(0).getBigDecimal("quainwaqty"));
        assertEquals("B", rows.get(0).getString("taskstatus"));
        assertEquals("A", Store.get().find("im_mdc_mftmanuinbill", 1L).getString("billstatus"));
        // one audit of bills of two production orgs: each added row takes its own org's production info
        assertTrue(out, Scenarios.step(out, 6).contains("success=true ids=[3, 4]"));
        assertEquals(70L, orderRow(300L, 1).getDynamicObject("material").getLong("id"));
        assertEquals(80L, orderRow(400L, 1).getDynamicObject("material").getLong("id"));
    }

    /** J12: each audit / unaudit rule refuses its bill. */
    @Test
    public void auditRulesRefuse() {
        String out = Scenarios.run("j12-mftmanuinbill-audit-refusals.json");
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsBizDateValidator] 1: 第1行分录的业务日期早于生产工单“MO-100”第1行的下达日期"));
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsBillXMFTValidator] 2: 完工入库单第1分录对应的生产工单分录存在未审核的工单变更单，审核失败。"));
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsBillValidator] 3: 第1行分录入库数量加上生产工单“MO-100”第1行合格品入库基本数量超出入库上限"));
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsJoinProductValidator] 4: 第1行手工新增的分录只能是联产品或副产品。"));
        // a hand-added by-product row is checked against its order row, here suspended
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsBillValidator] 6: 第1行分录对应生产工单“MO-600”第1行已挂起，审核失败。"));
        assertTrue(out, out.contains("Error [OmInBillAuditOrUnauditOpValidator] 5: 反审核失败，第[1]行分录已倒冲"));
        // a location that its warehouse does not hold, named by the bill's form
        assertTrue(out, out.contains("7: “完工入库单”第1行分录的仓库启用仓位但是仓位与仓库不符，审核失败。"));
        assertTrue(out, out.contains("8: “完工退库单”第1行分录的仓库启用仓位但是仓位与仓库不符，审核失败。"));
        // unaudit checks every row, also the second row's order
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsBillValidator] 9: 生产工单“MO-600”第1行的业务状态不正常，反审核失败。"));
        assertFalse(out, out.contains("success=true"));
    }

    /** J13: save writes the stock quantity back, audit the good quantity; a return bill negated, its delete gives it back. */
    @Test
    public void writeBackInBillAndReturnBill() {
        String out = Scenarios.run("j13-mftmanuinbill-writeback.json");
        assertTrue(out, out.contains("stockqty=10, inwarmin=100, quainwaqty=0"));
        assertTrue(out, out.contains("stockqty=10, inwarmin=100, quainwaqty=10"));
        assertTrue(out, Scenarios.step(out, 5).contains("stockqty=7, inwarmin=100, quainwaqty=7"));
        DynamicObject row = orderRow(100L, 0);
        assertQty("10", row.getBigDecimal("stockqty"));
        assertQty("7", row.getBigDecimal("quainwaqty"));
        assertEquals("D", row.getString("taskstatus"));
        // a process order (domain E): stock quantity on save, qualified and scrap quantities on audit
        assertTrue(out, Scenarios.step(out, 7).contains("stockqty=8, inwarmin=100, quainwaqty=0"));
        DynamicObject prop = Scenarios.row("prop_mftorder", 400L, "treeentryentity");
        assertQty("6", prop.getBigDecimal("quainwaqty"));
        assertQty("2", prop.getBigDecimal("scrinwaqty"));
        // a return bill whose order has no transaction type is audited without a back-flush
        assertEquals(out, "C", Store.get().find("im_mdc_mftreturnbill", 6L).getString("billstatus"));
    }

    /** J14: audit on an inner-process order creates the outsourced-process purchase order. */
    @Test
    public void auditCreatesProcessPurchaseOrder() {
        Scenarios.run("j14-mftmanuinbill-pushpurorder.json");
        assertEquals(1, Store.get().all("pm_purorderbill").size());
        DynamicObject po = Store.get().all("pm_purorderbill").get(0);
        assertEquals("2026-12-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(po.getDate("biztime")));
        DynamicObject poRow = po.getDynamicObjectCollection("billentry").get(0);
        assertEquals(1001L, poRow.getLong("manuentryid"));
        assertQty("10", poRow.getBigDecimal("qty"));
    }

    /** J15: fix relation adds the by-product row to the order and links the in-bill row to it. */
    @Test
    public void fixRelationLinksAddedRow() {
        Scenarios.run("j15-mftmanuinbill-fixrelation.json");
        DynamicObject added = orderRow(100L, 1);
        assertEquals("B", added.getString("producttype"));
        DynamicObject inRow = Store.get().find("im_mdc_mftmanuinbill", 1L).getDynamicObjectCollection("billentry").get(1);
        assertEquals(added.getLong("id"), inRow.getLong("manuentryid"));
        assertEquals("2", inRow.getString("manuentry"));
        DynamicObjectCollection links = inRow.getDynamicObjectCollection("billentry_lk");
        assertEquals(1, links.size());
        assertEquals(added.getLong("id"), links.get(0).getLong("billentry_lk_sid"));
        // the second bill's added main-product row makes no order row, so it gets no change log
        assertEquals(1, Store.get().all("pom_xmftorderlog").size());
    }

    /** J16: red-flush reverses the order quantities once; repeated or unaudited red-flush is refused. */
    @Test
    public void chargeAgainst() {
        String out = Scenarios.run("j16-mftmanuinbill-chargeagainst.json");
        DynamicObject row = orderRow(100L, 0);
        assertQty("0", row.getBigDecimal("stockqty"));
        assertQty("0", row.getBigDecimal("quainwaqty"));
        assertTrue(Store.get().find("im_mdc_mftmanuinbill", 1L).getBoolean("ischargeoffed"));
        assertTrue(out, out.contains("Error [MftManuInChargeagainstValidator] 1: 单据已被冲销，不允许重复冲销。"));
        assertTrue(out, out.contains("Error [MftManuInChargeagainstValidator] 2: 单据未审核，不允许冲销。"));
    }

    /** J17: delete takes back what the save wrote (a row from the order before it); back-flushed rows and a missing scheme are refused. */
    @Test
    public void deleteAndSaveChecks() {
        String out = Scenarios.run("j17-mftmanuinbill-delete.json");
        assertTrue(out, out.contains("stockqty=10"));
        assertQty("0", orderRow(100L, 0).getBigDecimal("stockqty"));
        assertFalse(Store.get().exists("im_mdc_mftmanuinbill", 1L));
        assertTrue(out, out.contains("Error [MftInBillDeleteOpValidator] 2: 删除失败，第[1]行分录已倒冲，请先反倒冲。"));
        assertTrue(Store.get().exists("im_mdc_mftmanuinbill", 2L));
        assertTrue(out, out.contains("Error [ManuFactureorderInwarehsBillValidator] 3: 请选择库存事务,以确保审核通过。"));
    }
}
