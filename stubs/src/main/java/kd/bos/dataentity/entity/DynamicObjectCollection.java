// Stand-in of the host platform's API (not the real platform): an entry's rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }
}
