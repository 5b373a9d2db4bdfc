// Stand-in of the host platform's API (not the real platform): the type of a bill or basedata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name, null);
    }

    /** The entries and sub-entries of this type, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType t, Map<String, EntityType> all) {
        for (Map.Entry<String, EntityType> e : t.entryTypes().entrySet()) {
            all.put(e.getKey(), e.getValue());
            collect(e.getValue(), all);
        }
    }

    /** The fields of the header and of every entry, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            all.put(p.getName(), p);
        }
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                all.putIfAbsent(p.getName(), p);
            }
        }
        return all;
    }
}
