// Stand-in of the host platform's API (not the real platform): loads whole bills from the
// in-memory store as copies (every property, whatever the select list names).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /**
     * orderBy is ignored here, so bills come in store order, while the platform sorts the loaded
     * bills by it.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Query.objects(entity, filters)) {
            out.add(Store.copy(o));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get().load(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entity, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    /**
     * No cache is kept, so each of these calls reads the store again through loadSingle or load.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, selectProperties, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** Basedata references are resolved on read in this stand-in, so nothing is left to load. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
