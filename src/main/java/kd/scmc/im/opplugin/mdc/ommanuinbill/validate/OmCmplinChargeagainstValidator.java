/*
 * A chargeagainst-only validator that indexes the entries of qualifying inbound bills. It then
 * queries process report bills whose summary entries point to those entries and that are not
 * charge-off bills, not charged off on that entry, and not in status C. Each returned row attaches
 * one error to the owning bill.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外完工入库单冲销前校验关联的工序汇报单：入库单冲销时会冲销其自动生成的汇报单，
 * 关联的汇报单未审核时无法冲销，不允许冲销入库单
 */
public class OmCmplinChargeagainstValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"chargeagainst".equals(getOperateKey())) {
            return;
        }
        // 入库单分录id -> 单据下标
        Map<String, Integer> entryBill = new HashMap<>(16);
        // Maps an entry id to the 1-based position of that entry within its own bill, counted
        // afresh for each bill; the third entry of any bill maps to 3.
        Map<String, Integer> entrySeq = new HashMap<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            // 仅B模式正向入库单生成工序汇报单
            if (!"B".equals(bill.getString("modeltype")) || !"0".equals(bill.getString("invscheme.bizdirection"))) {
                continue;
            }
            int seq = 1;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // Keys are the string forms of entry ids because the query reads manuinbillentryid
                // with getString.
                entryBill.put(String.valueOf(entry.getPkValue()), i);
                entrySeq.put(String.valueOf(entry.getPkValue()), seq++);
            }
        }
        if (entryBill.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("sumentry.manuinbillentryid", "in", entryBill.keySet());
        filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        filter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
        filter.and(new QFilter("billstatus", "!=", "C"));
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "sfc_processreportbill",
                "billno,sumentry.manuinbillentryid", filter.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String entryId = row.getString("sumentry.manuinbillentryid");
                Integer index = entryBill.get(entryId);
                // Skips report rows whose entry id string matches no collected key.
                if (index == null) {
                    continue;
                }
                addErrorMessage(dataEntities[index], String.format(ResManager.loadKDString(
                        "第%1$s行分录关联的工序汇报单%2$s未审核，不允许冲销。", "OmCmplinChargeagainstValidator_0",
                        "scmc-mm-mdc"), entrySeq.get(entryId), row.getString("billno")));
            }
        }
    }
}
