// Part of the host platform's stand-in (not the real platform): the program's start. It loads a
// scenario (JSON: data for the store, SQL that sets up tables, steps), runs each step through the
// stand-in as the host would, and prints what came back.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner scenario.json");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(json, System.out);
        System.exit(0);
    }

    /** Empties the store, loads the scenario's data and SQL, and runs its steps. */
    public static void run(String scenarioJson, PrintStream out) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        Store.reset();
        FormHost.reset();
        H2.reset();
        Ids.reset();
        load(scenario.getJSONObject("data"));
        runSql(scenario.getJSONArray("sql"));
        Store.get().drainChanged();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            step(step, out);
            for (String changed : Store.get().drainChanged()) {
                String[] p = changed.split("#", 2);
                DynamicObject o = Store.get().find(p[0], p[1]);
                out.println("  changed " + changed + (o == null ? " (deleted)" : ": " + dump(o)));
            }
        }
    }

    private static void step(JSONObject step, PrintStream out) {
        if (step.containsKey("op")) {
            OperateOption option = OperateOption.create();
            JSONObject opts = step.getJSONObject("options");
            if (opts != null) {
                for (Map.Entry<String, Object> e : opts.entrySet()) {
                    option.setVariableValue(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            OperationResult r = OperationServiceHelper.executeOperate(step.getString("op"), step.getString("entity"),
                    ids(step.getJSONArray("ids")), option);
            out.println("  result: " + r);
        } else if (step.containsKey("print")) {
            String entity = step.getString("print");
            JSONArray ids = step.getJSONArray("ids");
            List<DynamicObject> objs = new ArrayList<>();
            if (ids == null) {
                objs.addAll(Store.get().all(entity));
            } else {
                for (Object id : ids(ids)) {
                    DynamicObject o = Store.get().find(entity, id);
                    if (o != null) {
                        objs.add(o);
                    }
                }
            }
            for (DynamicObject o : objs) {
                out.println("  " + dump(o));
            }
        } else if (step.containsKey("upgrade")) {
            String name = step.getString("upgrade");
            JSONArray bound = Bindings.root().getJSONArray("upgrade");
            if (bound == null || !bound.contains(name)) {
                // the host runs only the upgrade services that the bindings' "upgrade" list names
                out.println("  upgrade: " + name + " is no bound upgrade service");
            } else {
                IUpgradeService service = Bindings.create(name);
                UpgradeResult r = service.beforeExecuteSqlWithResult(step.getString("ver"), step.getString("iteration"),
                        step.getString("routeKey"), step.getString("sqlFileName"));
                out.println("  upgrade: success=" + r.isSuccess());
            }
        } else if (step.containsKey("event")) {
            EventServiceHelper.triggerEventSubscribe(step.getString("event"), step.getString("text"));
            out.println("  event fired");
        } else if (step.containsKey("service")) {
            String[] name = step.getString("service").split("/");
            JSONArray args = step.getJSONArray("args");
            Object[] a = new Object[args == null ? 0 : args.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = convert(args.get(i));
            }
            try {
                Object r = DispatchServiceHelper.invokeBizService(name[0], name[1], name[2], step.getString("method"), a);
                out.println("  service returned: " + JSON.toJSONString(r));
            } catch (RuntimeException e) {
                out.println("  service failed: " + e.getMessage());
            }
        } else if (step.containsKey("sql")) {
            try (Connection c = H2.connection(); Statement s = c.createStatement();
                    java.sql.ResultSet rs = s.executeQuery(step.getString("sql"))) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder b = new StringBuilder("  row:");
                    for (int i = 1; i <= n; i++) {
                        b.append(' ').append(rs.getMetaData().getColumnLabel(i)).append('=').append(rs.getString(i));
                    }
                    out.println(b);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        } else if (step.containsKey("push")) {
            PushStep.run(step, out);
        } else if (step.containsKey("progress")) {
            ProgressForms.run(step, out);
        } else if (FormSteps.run(step, out)) {
            return;
        } else {
            throw new IllegalArgumentException("unknown step " + step.toJSONString());
        }
    }

    private static Object[] ids(JSONArray ids) {
        Object[] a = new Object[ids == null ? 0 : ids.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = convert(ids.get(i));
        }
        return a;
    }

    /** Stores the scenario's objects; "@entity:id" strings refer to stored objects. */
    private static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        List<DynamicObject> all = new ArrayList<>();
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject o = new DynamicObject(Meta.type(entity));
                fill(o, rows.getJSONObject(i));
                all.add(o);
                Store.get().save(o);
            }
        }
        for (DynamicObject o : all) { // in the stored objects themselves, so references see resolved objects
            resolveRefs(Store.get().find(o.getDataEntityType().getName(), o.getPkValue()));
        }
    }

    private static void fill(DynamicObject o, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                o.set(e.getKey(), convert(v));
            }
        }
    }

    private static void resolveRefs(DynamicObject o) {
        for (Map.Entry<String, Object> e : new ArrayList<>(o.values().entrySet())) {
            Object v = e.getValue();
            if (v instanceof String && ((String) v).startsWith("@") && ((String) v).contains(":")) {
                String[] p = ((String) v).substring(1).split(":", 2);
                DynamicObject ref = Store.get().find(p[0], p[1]);
                if (ref == null) {
                    throw new IllegalArgumentException("no " + p[0] + " with id " + p[1] + " for " + e.getKey());
                }
                o.set(e.getKey(), ref);
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveRefs(row);
                }
            }
        }
    }

    /** JSON integers become Long and decimals BigDecimal, as the host's fields hold them. */
    public static Object convert(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("zh_CN")) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(((JSONObject) v).getString("zh_CN"));
        }
        if (v instanceof JSONObject) {
            // a map argument: values converted alike; keys written "123L" are Long keys
            Map<Object, Object> map = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                String k = e.getKey();
                map.put(k.matches("-?\\d+L") ? (Object) Long.valueOf(k.substring(0, k.length() - 1)) : k, convert(e.getValue()));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object x : (JSONArray) v) {
                list.add(convert(x));
            }
            return list;
        }
        return v;
    }

    private static void runSql(JSONArray sql) {
        if (sql == null || sql.isEmpty()) {
            return;
        }
        try (Connection c = H2.connection(); Statement s = c.createStatement()) {
            for (Object stmt : sql) {
                s.execute((String) stmt);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A bill as text: its fields, entry rows nested, references as entity:id. */
    public static String dump(DynamicObject o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            b.append(first ? "" : ", ").append(e.getKey()).append('=');
            first = false;
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                b.append('[');
                boolean f = true;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    b.append(f ? "" : ", ").append(dump(row));
                    f = false;
                }
                b.append(']');
            } else if (v instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) v;
                b.append(r.getDataEntityType().getParent() == null ? r.getDataEntityType().getName() + ":"
                        + Values.str(r.getPkValue()) : dump(r));
            } else {
                b.append(Values.str(v));
            }
        }
        return b.append('}').toString();
    }
}
