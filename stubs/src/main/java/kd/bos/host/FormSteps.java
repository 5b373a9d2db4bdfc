// Part of the host platform's stand-in (not the real platform): the runner's form, list and import
// steps (HostRunner hands over the steps it does not know). Each acts on the current view through
// FormHost and prints what the view shows and the model's fields and rows:
//   ("user": id and "org": id on a step set the request context the form opens in)
//   {"open": formId, "id": storedId?, "appId": a?, "params": {..}?, "parent": {"form": f, "params": {..}}?}
//   {"openList": listKey, "params": {..}?, "parent": {..}?}    {"openShown": true}    {"close": true}
//   {"set": field, "value": v, "row": n?}    {"selectRows": entry, "rows": [n..]}    {"click": key}
//   {"f7": field, "row": n?, "value": v?}   (lists what the F7 offers; picks v when given)
//   {"pick": true, "ids": [billIds]?, "entryIds": [entryRowIds]?}   (answers the shown list)
//   {"confirm": "Yes" | "No" | ...}    {"hyperlink": field, "row": n}
//   {"do": operationKey, "select": [billIds]?}    {"import": formId, "bills": [{..}, ..]}    {"show": true}
// Values: numbers, text, "@entity:id" for a stored object, or {"number": n} for basedata by number.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormSteps {
    private FormSteps() {
    }

    /** Runs the step when it is a form, list or import step; false when it is none of them. */
    public static boolean run(JSONObject step, PrintStream out) {
        FormView v = FormHost.current();
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("user")) {
            kd.bos.context.RequestContext.get().setCurrUserId(step.getLongValue("user"));
        }
        if (step.containsKey("org")) {
            kd.bos.context.RequestContext.get().setOrgId(step.getLongValue("org"));
        }
        if (step.containsKey("open")) {
            FormHost.openBill(step.getString("open"), HostRunner.convert(step.get("id")), step.getString("appId"),
                    params(step), parent(step));
        } else if (step.containsKey("openList")) {
            kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
            p.setBillFormId(step.getString("openList"));
            p.setCustomParams(params(step));
            FormHost.openList(step.getString("openList"), p, parent(step));
        } else if (step.containsKey("openShown")) {
            List<FormShowParameter> shown = need(v).getShown();
            if (shown.isEmpty()) {
                throw new IllegalStateException("no form was shown");
            }
            FormHost.openShown(v, shown.get(shown.size() - 1));
        } else if (step.containsKey("close")) {
            need(v).close();
        } else if (step.containsKey("set")) {
            String key = step.getString("set");
            FormHost.setValue(need(v), key, value(v, key, step.get("value")), row);
        } else if (step.containsKey("selectRows")) {
            JSONArray rows = step.getJSONArray("rows");
            int[] r = new int[rows.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rows.getIntValue(i);
            }
            FormHost.selectRows(need(v), step.getString("selectRows"), r);
        } else if (step.containsKey("click")) {
            FormHost.click(need(v), step.getString("click"));
        } else if (step.containsKey("f7")) {
            String key = step.getString("f7");
            if (step.containsKey("value")) {
                Object val = value(v, key, step.get("value"));
                FormHost.pick(need(v), key, row, val instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) val).getPkValue() : val);
            } else {
                FormHost.f7(need(v), key, row);
            }
        } else if (step.containsKey("pick")) {
            FormHost.pickInShown(need(v), list(step.getJSONArray("ids")), list(step.getJSONArray("entryIds")));
        } else if (step.containsKey("confirm")) {
            FormHost.answerConfirm(need(v), MessageBoxResult.valueOf(step.getString("confirm")));
        } else if (step.containsKey("hyperlink")) {
            FormHost.hyperlink(need(v), step.getString("hyperlink"), row);
        } else if (step.containsKey("do")) {
            if (step.containsKey("select")) {
                ((ListView) need(v)).select(list(step.getJSONArray("select")));
            }
            FormHost.doOperation(need(v), step.getString("do"));
        } else if (step.containsKey("import")) {
            ImportLogger logger = new ImportLogger();
            OperationResult r = FormHost.importBills(step.getString("import"), step.getJSONArray("bills"), logger);
            out.println("  import: " + logger.getMessages() + ", failed " + logger.getFailed()
                    + ", saved " + r.getSuccessPkIds());
            return true;
        } else if (!step.containsKey("show")) {
            return false;
        }
        if (FormHost.current() != null) {
            out.print(indent(FormHost.describe(FormHost.current())));
        }
        return true;
    }

    /** A printed block indented under its step. */
    static String indent(String s) {
        return "  " + s.replace("\n", "\n  ").trim() + "\n";
    }

    private static FormView need(FormView v) {
        if (v == null) {
            throw new IllegalStateException("no form or list is open");
        }
        return v;
    }

    private static Map<String, Object> params(JSONObject step) {
        JSONObject p = step.getJSONObject("params");
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        if (p != null) {
            p.forEach((k, val) -> m.put(k, HostRunner.convert(val)));
        }
        return m;
    }

    /** A plain parent form with its custom parameters, when the step names one. */
    private static FormView parent(JSONObject step) {
        JSONObject p = step.getJSONObject("parent");
        if (p == null) {
            return FormHost.current();
        }
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId(p.getString("form"));
        fp.setCustomParams(params(p));
        return FormHost.openPlain(fp, FormHost.current());
    }

    private static List<Object> list(JSONArray a) {
        List<Object> l = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                l.add(HostRunner.convert(o));
            }
        }
        return l;
    }

    /** A scenario value: "@entity:id" is the stored object, {"number": n} basedata by number. */
    public static Object value(FormView v, String key, Object raw) {
        return FormHost.valueOf((AbstractFormDataModel) need(v).getModel(), key, raw);
    }
}
