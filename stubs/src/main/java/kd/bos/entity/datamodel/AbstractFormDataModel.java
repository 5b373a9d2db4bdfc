// Stand-in of the host platform's API (not the real platform): the data model of a form over one
// bill. Values are read and written on the bill and its entry rows; setting a value outside
// beginInit/endInit tells the listener (the host, which fires the plug-ins' propertyChanged).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Meta;
import kd.bos.host.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    /** What the host listens to. */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        /** The focused row of an entry (-1 when none). */
        int focusRow(String entryKey);
    }

    private final String entity;
    private DynamicObject data;
    private int initDepth;
    private Listener listener;

    protected AbstractFormDataModel(String entity, DynamicObject data) {
        this.entity = entity;
        this.data = data;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** A new bill of the entity with the declared header defaults. */
    public static DynamicObject newBill(String entity) {
        DynamicObject bill = new DynamicObject(Meta.type(entity));
        for (String f : FormMeta.withDefaults(entity, null)) {
            String kind = FormMeta.kind(entity, null, f);
            bill.set(f, FormMeta.convert(kind, FormMeta.defaultOf(entity, null, f)));
        }
        return bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The flag is ignored in this stub, which returns the same bill either way; in the
        // platform it decides whether the entry rows come with the bill.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType t = data.getDataEntityType();
        return t instanceof MainEntityType ? (MainEntityType) t : Meta.type(entity);
    }

    /** The entry that holds a field, or null for the header. */
    public String entryOf(String key) {
        String e = FormMeta.entryOf(entity, key);
        if (e != null || FormMeta.declaredHeader(entity, key)) {
            return e;
        }
        DynamicObjectType t = data.getDataEntityType();
        if (t.getProperties().containsKey(key) || t.isEntry(key)) {
            return null;
        }
        for (java.util.Map.Entry<String, EntityType> en : getDataEntityType().getAllEntities().entrySet()) {
            if (en.getValue().getProperties().containsKey(key)) {
                return en.getKey();
            }
        }
        return null;
    }

    /** The entry a form's row operations act on: the first declared, else the first known one. */
    public String mainEntry() {
        for (String k : FormMeta.fields(entity).keySet()) {
            if (k.indexOf('.') > 0) {
                return k.substring(0, k.indexOf('.'));
            }
        }
        java.util.Set<String> entries = getDataEntityType().entryTypes().keySet();
        return entries.isEmpty() ? "billentry" : entries.iterator().next();
    }

    /** The entry of a field read or written at a row: a field the bill does not know goes to the main entry. */
    public String entryOf(String key, int row) {
        String e = entryOf(key);
        if (e == null && row >= 0 && !FormMeta.declaredHeader(entity, key)
                && !data.getDataEntityType().getProperties().containsKey(key)) {
            return mainEntry();
        }
        return e;
    }

    private int rowOf(String entryKey, int row) {
        if (row >= 0 || listener == null) {
            return row;
        }
        return listener.focusRow(entryKey);
    }

    private DynamicObject holder(String entryKey, int row) {
        return entryKey == null ? data : getEntryRowEntity(entryKey, rowOf(entryKey, row));
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entryKey = entryOf(key);
        if ("combo".equals(FormMeta.kind(entity, entryKey, key))) {
            return new ComboProp(key, FormMeta.comboItems(entity, entryKey, key));
        }
        return new DynamicObjectType.Prop(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entryKey = entryOf(key, row);
        DynamicObject h = holder(entryKey, row);
        String kind = FormMeta.kind(entity, entryKey, key);
        Object v = h == null ? null : h.get(key);
        return v == null && !"decimal".equals(kind) && !"boolean".equals(kind) ? null : FormMeta.convert(kind, v);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entryKey = entryOf(key, row);
        int r = entryKey == null ? 0 : rowOf(entryKey, row);
        DynamicObject h = holder(entryKey, r);
        if (h == null) {
            return;
        }
        Object old = getValue(key, r);
        String ref = Meta.refEntity(h.getDataEntityType(), key);
        Object v = value;
        if (ref != null && !(v instanceof DynamicObject)) {
            v = v == null || "".equals(v) ? null : Meta.resolve(ref, v);
        }
        v = FormMeta.convert(FormMeta.kind(entity, entryKey, key), v);
        h.set(key, v);
        for (java.util.Map.Entry<String, String> c : FormMeta.carried(entity, entryKey, key).entrySet()) {
            h.set(c.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).get(c.getValue()) : null);
        }
        Object now = getValue(key, r);
        if (initDepth == 0 && listener != null && !same(old, now)) {
            listener.propertyChanged(new PropertyChangedArgs(getProperty(key),
                    new ChangeData[] {new ChangeData(r, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || "".equals(Values.plain(a == null ? b : a));
        }
        try {
            return Values.same(a, b);
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /**
     * No entry filter applies in this stub, so every row is counted, as in getEntryRowCount; the
     * platform counts only the rows its entry filter leaves shown.
     */
    @Override
    public int getFilterEntryRowCount(String entryKey) {
        return getEntryRowCount(entryKey);
    }

    /** A new row with the declared defaults, added without events. */
    public DynamicObject newRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (String f : FormMeta.withDefaults(entity, entryKey)) {
            row.set(f, FormMeta.convert(FormMeta.kind(entity, entryKey, f), FormMeta.defaultOf(entity, entryKey, f)));
        }
        return row;
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1, null)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return batchCreateNewEntryRow(entryKey, values.getCount(), values);
    }

    private int[] batchCreateNewEntryRow(String entryKey, int count, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        List<RowDataEntity> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DynamicObject row = newRow(entryKey);
            rows.add(row);
            idx[i] = rows.size() - 1;
            row.set("seq", rows.size());
            if (values != null) {
                Object[] vals = values.getRows().get(i);
                beginInit();
                for (int f = 0; f < values.getFields().size() && f < vals.length; f++) {
                    setValue(values.getFields().get(f), vals[f], idx[i]);
                }
                endInit();
            }
            added.add(new RowDataEntity(idx[i], row));
        }
        fireAdded(entryKey, added);
        return idx;
    }

    /** Tells the listener of rows added to an entry. */
    public void fireAdded(String entryKey, List<RowDataEntity> added) {
        if (listener != null && !added.isEmpty()) {
            listener.afterAddRow(new AfterAddRowEventArgs(
                    new DynamicObjectType.Prop(entryKey),
                    added.toArray(new RowDataEntity[0])));
        }
    }

    /**
     * Deleting rows here only removes them and renumbers seq, with nothing sent to the listener,
     * while the platform raises its delete-row events to plug-ins.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
            }
        }
        renumber(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Sets the rows' seq to 1, 2, ... in their order. */
    public void renumber(String entryKey) {
        int seq = 1;
        for (DynamicObject r : getEntryEntity(entryKey)) {
            r.set("seq", seq++);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * This stub drops the flag, unlike the platform, which keeps it as the model's changed state.
     */
    @Override
    public void setDataChanged(boolean changed) {
        // nothing in the stand-in asks whether the data changed
    }
}
