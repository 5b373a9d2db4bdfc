// Stand-in of the host platform's API (not the real platform): push by a conversion rule of the
// bindings file ("convertRules": {ruleId: {source, target, sourceEntry, targetEntry,
// fields: {targetField: sourcePath}, defaults: {targetField: value}, plugins: [classes]}}).
// Target fields "entry.field" are row fields of targetEntry, others header fields; source paths
// read the source bill, "sourceEntry.field" its row. One target bill is built per source bill,
// one target row per source row; target rows carry the link fields srcbillentity, srcbillid,
// srcbillentryid and srcbillnumber.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Bindings;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = Bindings.section("convertRules").getJSONObject(args.getRuleId());
        if (rule == null) {
            return fail(result, "No conversion rule " + args.getRuleId() + ".");
        }
        String source = rule.getString("source");
        String target = rule.getString("target");
        String sourceEntry = rule.getString("sourceEntry");
        String targetEntry = rule.getString("targetEntry");

        OperateOption option = OperateOption.create();
        for (Map.Entry<String, String> p : args.getCustomParams().entrySet()) {
            option.setVariableValue(p.getKey(), p.getValue());
        }
        BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs();
        JSONArray plugins = rule.getJSONArray("plugins");
        if (plugins != null) {
            for (Object cls : plugins) {
                AbstractConvertPlugIn p = Bindings.create((String) cls);
                p.setOption(option);
                p.beforeBuildRowCondition(cond);
            }
        }

        // the chosen rows by source bill, in the order chosen
        Map<String, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow r : args.getSelectedRows()) {
            byBill.computeIfAbsent(Values.str(r.getPrimaryKeyValue()), k -> new ArrayList<>()).add(r);
        }
        for (List<ListSelectedRow> rows : byBill.values()) {
            Object pk = rows.get(0).getPrimaryKeyValue();
            DynamicObject bill = Store.get().load(source, pk);
            SourceBillReport report = new SourceBillReport(pk);
            if (bill == null) {
                report.getLinkEntityRowReports().add(new SourceRowReport(null, "Source bill " + pk + " not found."));
                result.getBillReports().add(report);
                continue;
            }
            List<DynamicObject> srcRows = sourceRows(bill, sourceEntry, rows, report);
            DynamicObject targetBill = null;
            for (DynamicObject row : srcRows) {
                Map<String, DynamicObject> ctx = new HashMap<>();
                if (sourceEntry != null) {
                    ctx.put(sourceEntry, row);
                }
                if (!passes(bill, ctx, cond.getCustQFilters())) {
                    continue;
                }
                if (targetBill == null) {
                    targetBill = new DynamicObject(Meta.type(target));
                    fill(targetBill, null, rule, bill, ctx, targetEntry);
                    defaultBillType(targetBill, target);
                }
                DynamicObject targetRow = targetBill.getDynamicObjectCollection(targetEntry).addNew();
                fill(targetBill, targetRow, rule, bill, ctx, targetEntry);
                targetRow.set("srcbillentity", source);
                targetRow.set("srcbillid", bill.getPkValue());
                targetRow.set("srcbillentryid", row == bill ? bill.getPkValue() : row.getPkValue());
                targetRow.set("srcbillnumber", bill.getString("billno"));
            }
            if (targetBill != null) {
                Store.assignIds(targetBill);
                result.targets().add(targetBill);
            }
            if (!report.getLinkEntityRowReports().isEmpty()) {
                result.getBillReports().add(report);
            }
        }
        if (result.targets().isEmpty()) {
            result.setSuccess(false);
            if (result.getBillReports().isEmpty()) {
                result.setMessage("No source row meets the conversion rule's conditions.");
            }
        }
        return result;
    }

    /** A target without a bill type gets the stored default bill type (isdefault) of its form, when there is one. */
    private static void defaultBillType(DynamicObject targetBill, String target) {
        if (targetBill.get("billtype") == null) {
            for (DynamicObject t : Store.get().all("bos_billtype")) {
                if (target.equals(t.getString("billformid")) && t.getBoolean("isdefault")) {
                    targetBill.set("billtype", t);
                    return;
                }
            }
        }
    }

    private static ConvertOperationResult fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static List<DynamicObject> sourceRows(DynamicObject bill, String sourceEntry, List<ListSelectedRow> rows,
            SourceBillReport report) {
        List<DynamicObject> out = new ArrayList<>();
        if (sourceEntry == null) {
            out.add(bill);
            return out;
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(sourceEntry);
        for (ListSelectedRow r : rows) {
            if (r.getEntryPrimaryKeyValue() == null) {
                out.addAll(entry);
                continue;
            }
            DynamicObject found = null;
            for (DynamicObject row : entry) {
                if (Values.same(row.getPkValue(), r.getEntryPrimaryKeyValue())) {
                    found = row;
                }
            }
            if (found == null) {
                report.getLinkEntityRowReports().add(new SourceRowReport(r.getEntryPrimaryKeyValue(),
                        "Source row " + r.getEntryPrimaryKeyValue() + " not found."));
            } else if (!out.contains(found)) {
                out.add(found);
            }
        }
        return out;
    }

    private static boolean passes(DynamicObject bill, Map<String, DynamicObject> ctx, List<QFilter> filters) {
        for (QFilter f : filters) {
            if (!f.test(p -> Values.plain(Query.resolve(bill, ctx, p)))) {
                return false;
            }
        }
        return true;
    }

    /** Sets the header fields (targetRow null) or the row fields of the rule's mapping and defaults. */
    private static void fill(DynamicObject targetBill, DynamicObject targetRow, JSONObject rule, DynamicObject bill,
            Map<String, DynamicObject> ctx, String targetEntry) {
        String prefix = targetEntry + ".";
        JSONObject defaults = rule.getJSONObject("defaults");
        if (defaults != null) {
            for (String k : defaults.keySet()) {
                set(targetBill, targetRow, prefix, k, kd.bos.host.HostRunner.convert(defaults.get(k)));
            }
        }
        JSONObject fields = rule.getJSONObject("fields");
        if (fields != null) {
            for (String k : fields.keySet()) {
                set(targetBill, targetRow, prefix, k, Query.resolve(bill, ctx, fields.getString(k)));
            }
        }
    }

    private static void set(DynamicObject targetBill, DynamicObject targetRow, String prefix, String key, Object v) {
        boolean rowField = key.startsWith(prefix);
        DynamicObject holder = targetRow == null ? targetBill : targetRow;
        String field = rowField ? key.substring(prefix.length()) : key;
        if (targetRow == null == rowField) {
            return;
        }
        // a target field that is not basedata holds the id of the object the source path gives
        if (v instanceof DynamicObject && Meta.refEntity(holder.getDataEntityType(), field) == null) {
            v = ((DynamicObject) v).getPkValue();
        }
        holder.set(field, v);
    }
}
