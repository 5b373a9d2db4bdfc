// Part of the host platform's stand-in (not the real platform): the in-memory store,
// entity key -> id -> object. Loads hand out copies; saves store copies. Forms that share one table
// (the bindings file's "tables": {form: table}) are kept in that table, each object with its own form.
// An entity named in the bindings' "sqlTables" ({entity: {"table": t, "columns": {column: field}}})
// also keeps its row in that SQL table, written on save and removed on delete, as the host's ORM does.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class Store {
    private static Store instance = new Store();
    private final Map<String, Map<String, DynamicObject>> data = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    private Store() {
    }

    public static Store get() {
        return instance;
    }

    /** Empties the store (a new scenario or test). */
    public static synchronized void reset() {
        instance = new Store();
    }

    private synchronized Map<String, DynamicObject> table(String entity) {
        String shared = Bindings.section("tables").getString(entity);
        return data.computeIfAbsent(shared != null ? shared : entity, k -> new LinkedHashMap<>());
    }

    /** The stored object itself (for basedata references), or null. */
    public synchronized DynamicObject find(String entity, Object id) {
        return id == null ? null : table(entity).get(Values.str(id));
    }

    /** The keys of the entities that have a table. */
    public synchronized List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** The stored objects of an entity, themselves. */
    public synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public synchronized DynamicObject load(String entity, Object id) {
        DynamicObject o = find(entity, id);
        return o == null ? null : copy(o);
    }

    public synchronized boolean exists(String entity, Object id) {
        return find(entity, id) != null;
    }

    /** Gives the object and its entry rows ids where they have none, and stores a copy. */
    public synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        table(entity).put(Values.str(obj.getPkValue()), copy(obj));
        changed.add(entity + "#" + Values.str(obj.getPkValue()));
        sqlRow(entity, obj.getPkValue(), obj);
        return obj;
    }

    public synchronized boolean delete(String entity, Object id) {
        changed.add(entity + "#" + Values.str(id));
        sqlRow(entity, id, null);
        return table(entity).remove(Values.str(id)) != null;
    }

    /** Replaces (or, with no object, removes) the entity's row in its "sqlTables" table. */
    private static void sqlRow(String entity, Object id, DynamicObject obj) {
        JSONObject t = Bindings.section("sqlTables").getJSONObject(entity);
        if (t == null) {
            return;
        }
        JSONObject columns = t.getJSONObject("columns");
        String key = null;
        List<Object> values = new ArrayList<>();
        for (String column : columns.keySet()) {
            key = "id".equals(columns.getString(column)) ? column : key;
            values.add(obj == null ? null : obj.get(columns.getString(column)));
        }
        DB.execute(DBRoute.of("scm"), "delete from " + t.getString("table") + " where " + key + " = ?",
                new Object[] {id});
        if (obj != null) {
            DB.execute(DBRoute.of("scm"), "insert into " + t.getString("table") + " (" + String.join(", ", columns.keySet())
                    + ") values (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")",
                    values.toArray());
        }
    }

    /** A copy of the tables, for an operation to roll back to. */
    public synchronized Object snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, DynamicObject>> e : data.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        data.clear();
        data.putAll((Map<String, Map<String, DynamicObject>>) snapshot);
    }

    /** The "entity#id" keys saved or deleted since the last call, cleared by the call. */
    public synchronized List<String> drainChanged() {
        List<String> c = new ArrayList<>(changed);
        changed.clear();
        return c;
    }

    public static void assignIds(DynamicObject obj) {
        if (Values.noId(obj.getPkValue())) {
            obj.set("id", Ids.next());
        }
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (!row.values().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: entry rows are copied, basedata and other bills referred to are shared. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), c);
                for (DynamicObject row : from) {
                    to.add(copy(row));
                }
                c.set(e.getKey(), to);
            } else if (v instanceof DynamicObject && isChildType(((DynamicObject) v).getDataEntityType())) {
                c.set(e.getKey(), copy((DynamicObject) v));
            } else {
                c.set(e.getKey(), v);
            }
        }
        return c;
    }

    private static boolean isChildType(DynamicObjectType t) {
        return t.getParent() != null;
    }
}
