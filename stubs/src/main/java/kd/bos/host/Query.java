// Part of the host platform's stand-in (not the real platform): queries over the store. A query
// makes one row per entry row of the entries its paths name (a left join), filters the rows and
// reads the selected paths ("a.b as c"); basedata values give their ids (empty declared fields: FormMeta.queried).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory store rather than a database. For each stored object of the
 * entity, the entry chains named by the filter and select paths are expanded into one context per
 * combination of rows. An entry with no rows still yields one context. Filters are tested against
 * values read through that context, and selected paths are read the same way. A null value falls
 * back to FormMeta.queried. The orderBy keys are applied from last to first with a stable sort.
 * Each key is matched by alias first, then by path, and a key found in neither is skipped.
 */
public final class Query {
    private Query() {
    }

    /** A parsed select list: the paths and the names the rows give them. */
    public static final class Select {
        public final List<String> paths = new ArrayList<>();
        public final List<String> names = new ArrayList<>();

        public Select(String selectFields) {
            if (selectFields == null) {
                return;
            }
            for (String f : selectFields.split(",")) {
                String t = f.trim();
                if (t.isEmpty()) {
                    continue;
                }
                String[] parts = t.split("\\s+");
                String path = parts[0];
                String name = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                        : parts.length == 2 ? parts[1] : path;
                paths.add(path);
                names.add(name);
            }
        }
    }

    /** The stored objects (themselves) that have a row passing every filter. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> paths = filterPaths(filters);
        for (DynamicObject bill : Store.get().all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(bill, paths)) {
                if (passes(bill, ctx, filters)) {
                    out.add(bill);
                    break;
                }
            }
        }
        return out;
    }

    /** Flat rows of the selected values, in select order, ordered by orderBy when given. */
    public static List<Object[]> rows(String entity, Select select, QFilter[] filters, String orderBy) {
        List<Object[]> out = new ArrayList<>();
        List<String> paths = filterPaths(filters);
        paths.addAll(select.paths);
        for (DynamicObject bill : Store.get().all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(bill, paths)) {
                if (!passes(bill, ctx, filters)) {
                    continue;
                }
                Object[] row = new Object[select.paths.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Values.plain(resolve(bill, ctx, select.paths.get(i)));
                    if (row[i] == null) {
                        row[i] = FormMeta.queried(entity, select.paths.get(i));
                    }
                }
                out.add(row);
            }
        }
        sort(out, select, orderBy);
        return out;
    }

    private static void sort(List<Object[]> rows, Select select, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] keys = orderBy.split(",");
        for (int k = keys.length - 1; k >= 0; k--) {
            String[] p = keys[k].trim().split("\\s+");
            int idx = select.names.indexOf(p[0]);
            if (idx < 0) {
                idx = select.paths.indexOf(p[0]);
            }
            if (idx < 0) {
                continue;
            }
            final int i = idx;
            final boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            rows.sort((a, b) -> desc ? Values.compare(b[i], a[i]) : Values.compare(a[i], b[i]));
        }
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.paths());
                }
            }
        }
        return paths;
    }

    private static boolean passes(DynamicObject bill, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(p -> Values.plain(resolve(bill, ctx, p)))) {
                return false;
            }
        }
        return true;
    }

    /** The chain of entry keys a path reads through, from the bill down. */
    private static List<String> entryChain(DynamicObject bill, String path) {
        String[] segs = path.split("\\.");
        List<String> chain = new ArrayList<>();
        DynamicObject cur = bill;
        int i = 0;
        if (!cur.containsProperty(segs[0])) {
            List<String> found = findEntryOf(bill, segs[0]);
            if (found == null) {
                return chain;
            }
            return found;
        }
        while (i < segs.length && cur.get(segs[i]) instanceof DynamicObjectCollection) {
            chain.add(segs[i]);
            DynamicObjectCollection c = (DynamicObjectCollection) cur.get(segs[i]);
            if (c.isEmpty()) {
                break;
            }
            cur = c.get(0);
            i++;
        }
        return chain;
    }

    /** The entry chain whose rows hold a field of that key, for paths without their entry. */
    private static List<String> findEntryOf(DynamicObject obj, String field) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    List<String> chain = new ArrayList<>();
                    chain.add(e.getKey());
                    if (row.containsProperty(field)) {
                        return chain;
                    }
                    List<String> deeper = findEntryOf(row, field);
                    if (deeper != null) {
                        chain.addAll(deeper);
                        return chain;
                    }
                }
            }
        }
        return null;
    }

    /** One context (entry key -> current row) per combination of the rows the paths read. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, List<String> paths) {
        List<List<String>> chains = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String p : paths) {
            List<String> chain = entryChain(bill, p);
            if (!chain.isEmpty() && seen.add(String.join(".", chain))) {
                chains.add(chain);
            }
        }
        // a longer chain covers its prefixes
        List<List<String>> keep = new ArrayList<>();
        for (List<String> c : chains) {
            boolean covered = false;
            for (List<String> o : chains) {
                if (o.size() > c.size() && o.subList(0, c.size()).equals(c)) {
                    covered = true;
                }
            }
            if (!covered) {
                keep.add(c);
            }
        }
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new LinkedHashMap<>());
        for (List<String> chain : keep) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                expand(bill, chain, 0, ctx, next);
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static void expand(DynamicObject parent, List<String> chain, int level, Map<String, DynamicObject> ctx,
            List<Map<String, DynamicObject>> out) {
        if (level == chain.size()) {
            out.add(ctx);
            return;
        }
        String key = chain.get(level);
        DynamicObject holder = ctx.containsKey(key) ? null : parent;
        if (holder == null) {
            expand(ctx.get(key), chain, level + 1, ctx, out);
            return;
        }
        Object v = holder.get(key);
        List<DynamicObject> rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v
                : Collections.<DynamicObject>emptyList();
        if (rows.isEmpty()) {
            out.add(ctx);
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
            c.put(key, row);
            expand(row, chain, level + 1, c, out);
        }
    }

    /** Reads a dotted path in a row context: entry keys lead into the context's rows. */
    public static Object resolve(DynamicObject bill, Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        Object cur = bill;
        int i = 0;
        if (ctx.containsKey(segs[0])) {
            while (i < segs.length && ctx.containsKey(segs[i])) {
                cur = ctx.get(segs[i]);
                i++;
            }
            if (i == segs.length) {
                return ((DynamicObject) cur).getPkValue();
            }
        } else if (!bill.containsProperty(segs[0])) {
            cur = null;
            List<String> keys = new ArrayList<>(ctx.keySet());
            Collections.reverse(keys);
            for (String k : keys) {
                if (ctx.get(k).containsProperty(segs[0])) {
                    cur = ctx.get(k);
                    break;
                }
            }
            if (cur == null) {
                return null;
            }
        }
        for (; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            cur = "id".equals(segs[i]) ? o.getPkValue() : o.get(segs[i]);
            if (cur instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) cur;
                cur = c.isEmpty() ? null : c.get(0);
            }
        }
        return cur;
    }
}
