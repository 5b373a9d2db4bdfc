// Part of the host platform's stand-in (not the real platform): the runner's push step
// {"push": ruleId, "ids": [source bill ids], "entries": [source entry ids, optional],
//  "options": {custom parameter: value}, "save": true|false}: pushes the chosen source rows by
// the rule (ConvertServiceHelper), prints the push's message, reports and target bills, and saves
// the targets through the target's save operation when "save" is true.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PushStep {
    private PushStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String ruleId = step.getString("push");
        JSONObject rule = Bindings.section("convertRules").getJSONObject(ruleId);
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        if (rule != null) {
            args.setSourceEntityNumber(rule.getString("source"));
            args.setTargetEntityNumber(rule.getString("target"));
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        JSONArray ids = step.getJSONArray("ids");
        JSONArray entries = step.getJSONArray("entries");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            Object id = HostRunner.convert(ids.get(i));
            if (entries == null) {
                rows.add(new ListSelectedRow(id));
            } else {
                for (Object e : entries) {
                    rows.add(new ListSelectedRow(id, HostRunner.convert(e), rule == null ? null : rule.getString("sourceEntry")));
                }
            }
        }
        args.setSelectedRows(rows);
        JSONObject opts = step.getJSONObject("options");
        if (opts != null) {
            for (Map.Entry<String, Object> e : opts.entrySet()) {
                args.addCustomParam(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        ConvertOperationResult r = ConvertServiceHelper.push(args);
        out.println("  push: success=" + r.isSuccess() + (r.getMessage() == null ? "" : " message=" + r.getMessage()));
        for (SourceBillReport report : r.getBillReports()) {
            out.println("  report of source " + report.getBillId() + ": " + report.getFailMessage());
        }
        List<DynamicObject> targets = r.loadTargetDataObjects(null, null);
        for (DynamicObject t : targets) {
            out.println("  target: " + HostRunner.dump(t));
        }
        if (step.getBooleanValue("save") && !targets.isEmpty()) {
            out.println("  save: " + SaveServiceHelper.saveOperate(args.getTargetEntityNumber(),
                    targets.toArray(new DynamicObject[0]), null));
        }
    }
}
