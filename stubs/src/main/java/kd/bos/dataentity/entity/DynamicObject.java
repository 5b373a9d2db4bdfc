// Stand-in of the host platform's API (not the real platform): a property bag of its entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormMeta;
import kd.bos.host.Meta;
import kd.bos.host.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values, by property name (the stand-in's own access for copies and queries). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.isEntry(name);
    }

    public Object get(String name) {
        Object v = values.get(name);
        if (v == null && !values.containsKey(name)) {
            if (type.isEntry(name)) {
                return getDynamicObjectCollection(name);
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                return null;
            }
        }
        if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
            String ref = Meta.refEntity(type, name);
            if (ref != null) {
                DynamicObject o = Meta.resolve(ref, v);
                if (o != null) {
                    return o;
                }
            }
        }
        return FormMeta.read(type, name, v);
    }

    /** The value of the property at that position (query rows: the select list's order). */
    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public long getLong(int index) {
        return Values.toLong(get(index));
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            c.setParent(this);
            type.entryType(name);
        } else {
            type.register(name);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object v = values.get("id");
        return v == null ? Long.valueOf(0L) : v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : Values.str(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type.entryType(name), this);
        values.put(name, c);
        return c;
    }

    @Override
    public String toString() {
        // referenced (basedata) objects by their id, so objects that refer to themselves print
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            shown.put(e.getKey(), v instanceof DynamicObject && ((DynamicObject) v).type.getParent() == null
                    ? ((DynamicObject) v).getPkValue() : v);
        }
        return type.getName() + shown;
    }
}
