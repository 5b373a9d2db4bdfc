// Stand-in of the host platform's API (not the real platform): a dynamic type that learns its
// properties and entries from the objects and settings that use it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public DynamicObjectType() {
        this("dynamicobject", null);
    }

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Every entity lives in the one in-process database of this stand-in. */
    @Override
    public String getDBRouteKey() {
        return "scm";
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    /** The type of the entry (or sub-entry) of this type named key, made on first use. */
    public synchronized EntityType entryType(String key) {
        EntityType t = entries.get(key);
        if (t == null) {
            t = new EntityType(key, this);
            entries.put(key, t);
            register(key);
        }
        return t;
    }

    public synchronized boolean isEntry(String key) {
        return entries.containsKey(key);
    }

    public synchronized Map<String, EntityType> entryTypes() {
        return new LinkedHashMap<>(entries);
    }

    public synchronized void register(String key) {
        if (!props.containsKey(key)) {
            props.put(key, new Prop(key));
        }
    }

    /** A named property of this type. */
    public static class Prop implements IDataEntityProperty, Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        public Prop(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
