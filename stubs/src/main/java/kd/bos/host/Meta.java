// Part of the host platform's stand-in (not the real platform): the entity types, made on first
// use, and the basedata fields' referenced entities from the bindings file's "refs" section.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    /** The main (bill or basedata) type a type belongs to. */
    public static DynamicObjectType mainOf(DynamicObjectType t) {
        while (t.getParent() != null) {
            t = t.getParent();
        }
        return t;
    }

    /**
     * The entity a basedata field refers to: "refs" holds "entity.field" or plain "field" keys.
     */
    public static String refEntity(DynamicObjectType owner, String field) {
        JSONObject refs = Bindings.section("refs");
        String main = mainOf(owner).getName();
        String r = refs.getString(main + "." + field);
        return r != null ? r : refs.getString(field);
    }

    public static DynamicObject resolve(String entity, Object id) {
        if (Values.noId(id)) {
            return null;
        }
        int dot = entity.indexOf('.');
        if (dot > 0) {
            // a reference to an entry row: "entity.entry" (e.g. an order's entry row)
            for (DynamicObject bill : Store.get().all(entity.substring(0, dot))) {
                Object rows = bill.values().get(entity.substring(dot + 1));
                if (rows instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) rows) {
                        if (Values.same(row.getPkValue(), id)) {
                            return row;
                        }
                    }
                }
            }
            return null;
        }
        return Store.get().find(entity, id);
    }
}
