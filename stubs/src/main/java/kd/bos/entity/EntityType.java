// Stand-in of the host platform's API (not the real platform): an entity or entry type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    /** The fields of this type (not of its entries), by key. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
