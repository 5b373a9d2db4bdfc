// Part of the host platform's stand-in (not the real platform): runs the write-back rules bound
// to an entity after its operations. The bindings file's "writeBackRules" section lists
// {"source": bill operated on, "target": upstream bill, "targetEntry": its entry,
//  "link": {"entity": row field naming the upstream entity (optional), "billId": row field with
//  the upstream bill id, "entryId": row field with the upstream row id}, "entry": the operated
//  bill's entry (default billentry), "qtyField": the row quantity written back, "plugins": [...]}.
// Each rule drives its plug-ins (one instance per rule and operation): preparePropertys,
// beforeReadSourceBill, afterCommitAmount per linked row, afterSaveSourceBill, finishWriteBack,
// with the operation type Save / Audit / UnAudit / Delete / Cancel (chargeagainst).
// The amount committed: audit +qty, unaudit and chargeagainst -qty; save the change since the
// last save of the row through this host, delete minus what its saves committed. In the plug-in's
// terms the operated bill is the write-back target and the upstream bill its source. A delete is
// written back, as in the host's transaction, while the deleted bills can still be read.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

public final class WriteBack {
    /** What the saves of each row committed, per rule: "rule#entity#rowId" -> amount. */
    private static final Map<String, BigDecimal> SAVED = new HashMap<>();
    private static Store savedFor;

    private WriteBack() {
    }

    public static void afterOperation(String entity, String opKey, DynamicObject[] bills) {
        String opType = opType(opKey);
        JSONArray rules = Bindings.root().getJSONArray("writeBackRules");
        if (opType == null || rules == null || bills == null || bills.length == 0) {
            return;
        }
        synchronized (SAVED) {
            if (savedFor != Store.get()) {
                SAVED.clear();
                savedFor = Store.get();
            }
        }
        if ("Delete".equals(opType)) {
            for (DynamicObject b : bills) {
                Store.get().save(b);
            }
        }
        try {
            for (int i = 0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (entity.equals(rule.getString("source"))) {
                    run(i, rule, entity, opType, bills);
                }
            }
        } finally {
            if ("Delete".equals(opType)) {
                for (DynamicObject b : bills) {
                    Store.get().delete(entity, b.getPkValue());
                }
            }
        }
    }

    private static String opType(String opKey) {
        switch (opKey) {
            case "save":
                return "Save";
            case "audit":
                return "Audit";
            case "unaudit":
                return "UnAudit";
            case "delete":
                return "Delete";
            case "chargeagainst":
                return "Cancel";
            default:
                return null;
        }
    }

    private static void run(int ruleNo, JSONObject rule, String entity, String opType, DynamicObject[] bills) {
        String upstream = rule.getString("target");
        String upEntry = rule.getString("targetEntry");
        String entry = rule.getString("entry") == null ? "billentry" : rule.getString("entry");
        String qtyField = rule.getString("qtyField");
        JSONObject link = rule.getJSONObject("link");
        WriteBackRuleElement element = new WriteBackRuleElement(upstream, entity);
        BillEntityType upType = (BillEntityType) Meta.type(upstream);
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        JSONArray classes = rule.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractWriteBackPlugIn p = Bindings.create(classes.getString(i));
            p.setContext((BillEntityType) Meta.type(entity), opType, new LinkSetItemElement());
            p.preparePropertys(new PreparePropertysEventArgs());
            p.beforeReadSourceBill(new BeforeReadSourceBillEventArgs(upType));
            plugins.add(p);
        }
        Map<String, DynamicObject> upBills = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                String linkEntity = link.getString("entity");
                if (linkEntity != null && !upstream.equals(row.getString(linkEntity))) {
                    continue;
                }
                long upId = row.getLong(link.getString("billId"));
                DynamicObject up = upBills.containsKey(String.valueOf(upId)) ? upBills.get(String.valueOf(upId))
                        : Store.get().load(upstream, upId);
                if (up == null) {
                    continue;
                }
                upBills.put(String.valueOf(upId), up);
                DynamicObject upRow = null;
                for (DynamicObject r : up.getDynamicObjectCollection(upEntry)) {
                    if (Values.same(r.getPkValue(), row.get(link.getString("entryId")))) {
                        upRow = r;
                    }
                }
                if (upRow == null) {
                    continue;
                }
                BigDecimal amount = amount(ruleNo, entity, opType, row, qtyField);
                BFRowId rowId = new BFRowId(TableDefine.ofEntity(entity + "." + entry).getTableId(),
                        Values.toLong(bill.getPkValue()), Values.toLong(row.getPkValue()),
                        TableDefine.ofEntity(entity).getTableId());
                DynamicObject active = "Delete".equals(opType) ? null : row;
                for (AbstractWriteBackPlugIn p : plugins) {
                    p.afterCommitAmount(new AfterCommitAmountEventArgs(element, upRow, active, rowId, qtyField, amount));
                }
            }
        }
        if (upBills.isEmpty()) {
            return;
        }
        DynamicObject[] ups = upBills.values().toArray(new DynamicObject[0]);
        for (AbstractWriteBackPlugIn p : plugins) {
            p.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(upType, ups));
            p.finishWriteBack(new FinishWriteBackEventArgs());
        }
    }

    private static BigDecimal amount(int ruleNo, String entity, String opType, DynamicObject row, String qtyField) {
        BigDecimal qty = row.getBigDecimal(qtyField);
        String key = ruleNo + "#" + entity + "#" + Values.str(row.getPkValue());
        synchronized (SAVED) {
            BigDecimal saved = SAVED.getOrDefault(key, BigDecimal.ZERO);
            switch (opType) {
                case "Save":
                    SAVED.put(key, qty);
                    return qty.subtract(saved);
                case "Delete":
                    SAVED.remove(key);
                    return saved.negate();
                case "UnAudit":
                case "Cancel":
                    return qty.negate();
                default:
                    return qty;
            }
        }
    }
}
