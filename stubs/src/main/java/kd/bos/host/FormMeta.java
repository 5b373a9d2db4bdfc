// Part of the host platform's stand-in (not the real platform): what the forms' data models know of
// their fields, from the bindings file's "formfields" section:
// {entity: {"field" or "entry.field": "decimal" | "boolean" | "integer" | "long" | "date" | "text" | "combo:A,B"
// | "basedata", with an optional "=default" for new bills and rows}}; "from:field.path" is a field the layout
// takes from another field of its row or header (e.g. "from:material.masterid"), set whenever that field is.
// The stored objects of an entity read their declared fields by kind too, and so do query rows (queried).
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;

public final class FormMeta {
    private FormMeta() {
    }

    public static JSONObject fields(String entity) {
        JSONObject f = Bindings.section("formfields").getJSONObject(entity);
        return f == null ? new JSONObject() : f;
    }

    /** The entry a field was declared in, or null (header or not declared). */
    public static String entryOf(String entity, String field) {
        for (String k : fields(entity).keySet()) {
            int dot = k.indexOf('.');
            if (dot > 0 && k.substring(dot + 1).equals(field)) {
                return k.substring(0, dot);
            }
        }
        return null;
    }

    public static boolean declaredHeader(String entity, String field) {
        return fields(entity).containsKey(field);
    }

    private static String spec(String entity, String entry, String field) {
        String s = fields(entity).getString(entry == null ? field : entry + "." + field);
        return s == null ? "" : s;
    }

    /** The field's spec without its default ("combo:A,B", "decimal", ...). */
    private static String type(String entity, String entry, String field) {
        String s = spec(entity, entry, field);
        int eq = s.indexOf('=');
        return eq >= 0 ? s.substring(0, eq) : s;
    }

    /** The field's kind (decimal, boolean, integer, long, text, combo) or "" when not declared. */
    public static String kind(String entity, String entry, String field) {
        String s = type(entity, entry, field);
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }

    /** The default value given after "=", or null. */
    public static String defaultOf(String entity, String entry, String field) {
        String s = spec(entity, entry, field);
        int eq = s.indexOf('=');
        return eq >= 0 ? s.substring(eq + 1) : null;
    }

    /** The declared fields of the header (entry null) or of an entry that have a default. */
    public static List<String> withDefaults(String entity, String entry) {
        List<String> r = new ArrayList<>();
        for (String k : fields(entity).keySet()) {
            int dot = k.indexOf('.');
            String e = dot > 0 ? k.substring(0, dot) : null;
            String f = dot > 0 ? k.substring(dot + 1) : k;
            if ((entry == null ? e == null : entry.equals(e)) && defaultOf(entity, e, f) != null) {
                r.add(f);
            }
        }
        return r;
    }

    /** The fields of the same entry (or the header) taken from a field: field -> path from its value. */
    public static Map<String, String> carried(String entity, String entry, String field) {
        Map<String, String> r = new LinkedHashMap<>();
        String prefix = (entry == null ? "" : entry + ".");
        for (String k : fields(entity).keySet()) {
            String s = type(entity, null, k);
            boolean sameEntry = k.startsWith(prefix) && k.indexOf('.', prefix.length()) < 0;
            if (sameEntry && s.startsWith("from:" + field + ".")) {
                r.put(k.substring(prefix.length()), s.substring(6 + field.length()));
            }
        }
        return r;
    }

    public static List<ValueMapItem> comboItems(String entity, String entry, String field) {
        String s = type(entity, entry, field);
        List<ValueMapItem> items = new ArrayList<>();
        int colon = s.indexOf(':');
        if (colon >= 0) {
            for (String v : s.substring(colon + 1).split(",")) {
                items.add(new ValueMapItem(new LocaleString(v.trim()), v.trim(), true));
            }
        }
        return items;
    }

    /**
     * A stored object's value as the host's field of its declared kind reads it: unset, a number
     * reads 0, a text "", a boolean false; an integer reads as Integer. Undeclared fields as they are.
     */
    public static Object read(DynamicObjectType owner, String field, Object v) {
        DynamicObjectType main = Meta.mainOf(owner);
        String kind = kind(main.getName(), owner == main ? null : owner.getName(), field);
        if (v == null) {
            return empty(kind);
        }
        return "integer".equals(kind) ? convert(kind, v) : v;
    }

    /** What a query row reads for a declared field ("f", "entry.f" or "f.id") left empty: basedata 0, text "". */
    public static Object queried(String entity, String path) {
        String kind = kind(entity, null, path.replaceAll("\\.id$", ""));
        return "basedata".equals(kind) ? (Object) 0L : empty(kind);
    }

    /** An unset field of the kind: text "", other kinds their converted null (0, false). */
    private static Object empty(String kind) {
        return "text".equals(kind) || "combo".equals(kind) ? "" : convert(kind, null);
    }

    /** The value converted to the field's kind, as the host's data model keeps it. */
    public static Object convert(String kind, Object v) {
        switch (kind) {
            case "decimal":
                return Values.toDecimal(v);
            case "boolean":
                return Values.toBool(v);
            case "integer":
                return (int) Values.toLong(v);
            case "long":
                return Values.toLong(v);
            case "date":
                return Values.toDate(v);
            case "text":
            case "combo":
                return v == null ? null : Values.str(v);
            default:
                return v;
        }
    }
}
