// Part of the host platform's stand-in (not the real platform): drives forms and lists as the host
// does. It opens a bill form (new or stored) or a list with the plug-ins bound to it in the bindings
// file ("forms": {formKey: [classes]}, "lists": {listKey: {"entity", "entry", "filters", "plugins"}},
// "imports": {formKey: [classes]}, "formNewRows": {formKey: [entries]}), fires their events in the
// host's order, and carries out what a user does: set a field, click, F7 select, pick in a shown
// list, answer a confirm, follow a hyperlink, run an operation, import bills.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormHost {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static FormView current;
    private static int pages;

    private FormHost() {
    }

    /** Forgets every open view (a new scenario or test). */
    public static synchronized void reset() {
        VIEWS.clear();
        current = null;
        pages = 0;
        PageCache.clearAll();
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** The view the last step opened or went back to. */
    public static FormView current() {
        return current;
    }

    private static void fire(FormView v, Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            event.accept(p);
        }
    }

    private static void prepare(FormShowParameter p, FormView parent) {
        p.setPageId(String.valueOf(++pages));
        if (parent != null && p.getParentPageId() == null) {
            p.setParentPageId(parent.getPageId());
        }
    }

    private static void addPlugins(FormView v, List<Object> classes) {
        for (Object cls : classes) {
            AbstractFormPlugin p = Bindings.create((String) cls);
            p.setView(v);
            v.getPlugins().add(p);
        }
    }

    /** Opens a plain form without data or plug-ins (a parent, a lookup page). */
    public static FormView openPlain(FormShowParameter p, FormView parent) {
        prepare(p, parent);
        FormView v = new FormView(p, parent);
        VIEWS.put(p.getPageId(), v);
        return v;
    }

    // ---------------------------------------------------------------- bill forms

    /** Opens a bill form: a new bill when pk is null, else the stored bill. */
    public static BillView openBill(String formId, Object pk, String appId, Map<String, Object> params,
            FormView parent) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setAppId(appId);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (params != null) {
            p.setCustomParams(params);
        }
        return openBill(p, parent, null);
    }

    /** Opens a bill form by its show parameter; copyOf, when given, is the bill a copy is made of. */
    public static BillView openBill(BillShowParameter p, FormView parent, DynamicObject copyOf) {
        prepare(p, parent);
        String entity = entityOf(p.getFormId());
        BillView v = new BillView(p, parent);
        VIEWS.put(p.getPageId(), v);
        DynamicObject data;
        if (copyOf != null) {
            data = copyBill(copyOf);
        } else if (p.getPkId() != null) {
            data = Store.get().load(entity, p.getPkId());
            if (data == null) {
                throw new IllegalArgumentException("no stored " + entity + " with id " + p.getPkId());
            }
        } else {
            data = AbstractFormDataModel.newBill(entity);
            long org = kd.bos.context.RequestContext.get().getOrgId();
            if (org != 0L && data.values().get("org") == null) {
                data.set("org", Store.get().find("bos_org", org));
            }
        }
        AbstractFormDataModel model = new AbstractFormDataModel(entity, data) {
        };
        // Which entries get a starting row is read from "formNewRows" in the bindings file, not
        // from the entries' own default row counts as in the platform, so an entry absent there
        // opens empty.
        if (copyOf == null && p.getPkId() == null) {
            // a new bill opens with one empty row in its layout's "formNewRows": {formKey: [entries]}
            for (Object entry : Bindings.list("formNewRows", p.getFormId())) {
                model.getEntryEntity((String) entry).add(model.newRow((String) entry));
                model.renumber((String) entry);
            }
        }
        v.setModel(model);
        addPlugins(v, Bindings.list("forms", p.getFormId()));
        fire(v, AbstractFormPlugin::initialize);
        fire(v, pl -> pl.registerListener(new EventObject(v)));
        model.setListener(listener(v));
        if (copyOf != null) {
            fire(v, pl -> pl.afterCopyData(new EventObject(v)));
        } else if (p.getPkId() == null) {
            fire(v, pl -> pl.afterCreateNewData(new EventObject(v)));
        } else {
            fire(v, pl -> pl.afterLoadData(new EventObject(v)));
        }
        bind(v);
        current = v;
        return v;
    }

    /** The entity a form (layout) shows: "formEntities" maps layouts to their entity. */
    public static String entityOf(String formId) {
        String e = Bindings.section("formEntities").getString(formId);
        return e == null ? formId : e;
    }

    private static AbstractFormDataModel.Listener listener(FormView v) {
        return new AbstractFormDataModel.Listener() {
            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                fire(v, pl -> pl.propertyChanged(e));
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                fire(v, pl -> pl.afterAddRow(e));
            }

            @Override
            public int focusRow(String entryKey) {
                // The first selected row counts as the focused row because the grid in this stub
                // keeps no focus of its own, so with nothing selected a focused row is reported as
                // -1.
                int[] rows = ((EntryGrid) v.getControl(entryKey)).getSelectRows();
                return rows.length == 0 ? -1 : rows[0];
            }
        };
    }

    /** A copy of a bill as the host's copy makes it: no ids, no number, status A. */
    public static DynamicObject copyBill(DynamicObject src) {
        DynamicObject c = Store.copy(src);
        c.set("id", 0L);
        c.set("billno", null);
        c.set("billstatus", "A");
        for (Object val : c.values().values()) {
            if (val instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) val) {
                    r.set("id", 0L);
                }
            }
        }
        return c;
    }

    private static void bind(FormView v) {
        fire(v, pl -> pl.beforeBindData(new EventObject(v)));
        bindEntries(v);
        fire(v, pl -> pl.afterBindData(new EventObject(v)));
    }

    public static void bindEntries(FormView v) {
        if (v.getModel() != null) {
            for (String entry : v.getModel().getDataEntityType().entryTypes().keySet()) {
                bindEntry(v, entry);
            }
        }
    }

    /** Binds an entry grid: its data bind listeners get the rows. */
    public static void bindEntry(FormView v, String entryKey) {
        Control c = v.getControl(entryKey);
        if (!(c instanceof EntryGrid) || v.getModel() == null) {
            return;
        }
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection coll = v.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < coll.size(); i++) {
            rows.add(new RowDataEntity(i, coll.get(i)));
        }
        for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getDataBindListeners())) {
            l.entryGridBindData(new EntryGridBindDataEvent(c, rows));
        }
    }

    /** The entry a form's row operations (newentry, deleteentry, copyentryrow) act on. */
    public static String mainEntry(FormView v) {
        return ((AbstractFormDataModel) v.getModel()).mainEntry();
    }

    // ---------------------------------------------------------------- user actions

    /** Chooses entry rows (the first is the focused row). */
    public static void selectRows(FormView v, String entryKey, int... rows) {
        ((EntryGrid) v.getControl(entryKey)).selectRows(rows);
    }

    /** Types a value into a field (into a row of its entry, which gets the focus, when row >= 0). */
    public static void setValue(FormView v, String key, Object value, int row) {
        AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
        String entry = m.entryOf(key, row);
        if (!v.isEnabled(key, entry == null ? -1 : row)) {
            throw new IllegalStateException("field " + key + (entry == null ? "" : " of row " + row) + " is locked");
        }
        if (entry != null && row >= 0) {
            selectRows(v, entry, row);
        }
        m.setValue(key, value, row);
    }

    /** Clicks a control: its click listeners get beforeClick, then click unless cancelled. */
    public static void click(FormView v, String key) {
        Control c = v.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        List<ClickListener> ls = new ArrayList<>(c.getClickListeners());
        for (ClickListener l : ls) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            v.getLog().add("click " + key + " cancelled");
            return;
        }
        for (ClickListener l : ls) {
            l.click(new EventObject(c));
        }
    }

    /**
     * Opens the F7 list of a basedata field: its listeners get beforeF7Select with the list's show
     * parameter; returns the objects the filtered list offers, or null when a listener cancelled.
     */
    public static List<DynamicObject> f7(FormView v, String key, int row) {
        AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
        String entry = m.entryOf(key, row);
        if (entry != null && row >= 0) {
            selectRows(v, entry, row);
        }
        DynamicObjectType owner = entry == null ? m.getDataEntityType() : m.getDataEntityType().entryType(entry);
        String ref = Meta.refEntity(owner, key);
        if (ref == null) {
            throw new IllegalArgumentException(key + " is no basedata field (no \"refs\" entry)");
        }
        ListShowParameter p = ShowFormHelper.createShowListForm(ref, false);
        Control c = v.getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, m.getProperty(key), row, p);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            v.getLog().add("F7 " + key + " cancelled");
            return null;
        }
        // Only the filters placed on the show parameter narrow what F7 offers, and no list
        // plug-in's setFilter runs. The platform, by contrast, opens the F7 list as a list form
        // whose plug-ins may filter it further.
        List<DynamicObject> offered = Query.objects(ref, p.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        v.getLog().add("F7 " + key + " offers " + names(offered) + " (filters " + p.getListFilterParameter().getQFilters() + ")");
        return offered;
    }

    /** Picks a value in a field's F7 list: it must be among those the list offers. */
    public static void pick(FormView v, String key, int row, Object id) {
        List<DynamicObject> offered = f7(v, key, row);
        if (offered == null) {
            return;
        }
        for (DynamicObject o : offered) {
            if (Values.same(o.getPkValue(), id)) {
                setValue(v, key, o, row);
                return;
            }
        }
        throw new IllegalStateException("F7 " + key + " does not offer " + id);
    }

    /** Records a shown form; the runner answers lists with a close callback (closeShown). */
    public static void showForm(FormView v, FormShowParameter p) {
        prepare(p, v);
        v.getShown().add(p);
        v.getLog().add("shows " + p);
    }

    /** The last form this view showed with a close callback, or null. */
    public static FormShowParameter pendingShown(FormView v) {
        for (int i = v.getShown().size() - 1; i >= 0; i--) {
            if (v.getShown().get(i).getCloseCallBack() != null) {
                return v.getShown().get(i);
            }
        }
        return null;
    }

    /**
     * Answers the last shown list with the chosen rows: bills by id, or entry rows by id ("entry
     * ids"); each must pass the list's filters. Its close callback then gets them.
     */
    public static void pickInShown(FormView v, List<Object> billIds, List<Object> entryIds) {
        FormShowParameter p = pendingShown(v);
        if (!(p instanceof ListShowParameter)) {
            throw new IllegalStateException("no list shown with a close callback");
        }
        ListShowParameter lp = (ListShowParameter) p;
        List<DynamicObject> offered = Query.objects(lp.getBillFormId(),
                lp.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : billIds) {
            DynamicObject b = find(offered, id, null);
            rows.add(row(b, null, null));
        }
        for (Object id : entryIds) {
            Object[] found = findEntry(offered, id);
            rows.add(row((DynamicObject) found[0], id, (String) found[1]));
        }
        closeShown(v, p, rows);
    }

    private static ListSelectedRow row(DynamicObject b, Object entryId, String entryKey) {
        ListSelectedRow r = new ListSelectedRow(b.getPkValue(), entryId == null ? null : toId(entryId), entryKey);
        r.setBillNo(b.getString("billno"));
        return r;
    }

    private static Object toId(Object id) {
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }

    private static DynamicObject find(List<DynamicObject> offered, Object id, String what) {
        for (DynamicObject b : offered) {
            if (Values.same(b.getPkValue(), id)) {
                return b;
            }
        }
        throw new IllegalStateException("the list does not offer " + id);
    }

    private static Object[] findEntry(List<DynamicObject> offered, Object entryId) {
        for (DynamicObject b : offered) {
            for (Map.Entry<String, Object> e : b.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                        if (Values.same(r.getPkValue(), entryId)) {
                            return new Object[] {b, e.getKey()};
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("the list does not offer an entry row " + entryId);
    }

    /** Closes a shown form with what it returns: the plug-in of its close callback is called back. */
    public static void closeShown(FormView v, FormShowParameter p, Object returnData) {
        v.getShown().remove(p);
        Object plugin = p.getCloseCallBack() == null ? null : p.getCloseCallBack().getPlugin();
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).closedCallBack(
                    new ClosedCallBackEvent(v, p.getCloseCallBack().getActionId(), returnData));
        }
    }

    /** Opens a form this view showed (its plug-ins run) and makes it the current view. */
    public static FormView openShown(FormView v, FormShowParameter p) {
        v.getShown().remove(p);
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            return openList(lp.getBillFormId(), lp, v);
        }
        BillShowParameter bp;
        if (p instanceof BillShowParameter) {
            bp = (BillShowParameter) p;
        } else {
            bp = new BillShowParameter();
            bp.setFormId(p.getFormId());
            bp.setCustomParams(p.getCustomParams());
            bp.setCloseCallBack(p.getCloseCallBack());
        }
        bp.setPageId(null);
        return openBill(bp, v, null);
    }

    /** Answers the first open confirm box. */
    public static void answerConfirm(FormView v, MessageBoxResult result) {
        if (v.getConfirms().isEmpty()) {
            throw new IllegalStateException("no confirm box is open");
        }
        ConfirmCallBackListener l = v.getConfirms().remove(0);
        v.getLog().add("answered " + result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(v, l.getCallBackId(), result));
        }
    }

    /** Follows a hyperlink cell of an entry grid. */
    public static void hyperlink(FormView v, String field, int row) {
        // Every entry grid's hyperlink listeners get the event, whichever grid holds the field,
        // whereas the platform fires it only on the grid whose cell was clicked.
        for (Control c : new ArrayList<>(v.getControls().values())) {
            if (c instanceof EntryGrid) {
                for (HyperLinkClickListener l : new ArrayList<>(((EntryGrid) c).getHyperClickListeners())) {
                    l.hyperLinkClick(new HyperLinkClickEvent(c, field, row));
                }
            }
        }
    }

    /** Closes a view; the parent becomes current. */
    public static void close(FormView v) {
        v.setClosed(true);
        VIEWS.remove(v.getPageId());
        if (current == v) {
            current = (FormView) v.getParentView();
        }
    }

    // ---------------------------------------------------------------- operations

    /**
     * Runs an operation of a form or list: beforeDoOperation (a plug-in may cancel), the operation
     * (row operations and refresh in the form; others through the operation stand-in), then
     * afterDoOperation. Returns null when cancelled.
     */
    public static OperationResult doOperation(FormView v, String key) {
        FormOperate op = new FormOperate(key);
        ListSelectedRowCollection selected = v instanceof ListView ? ((ListView) v).getSelectedRows() : null;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        fire(v, pl -> pl.beforeDoOperation(before));
        if (before.isCancel()) {
            v.getLog().add("operation " + key + " cancelled");
            return null;
        }
        OperationResult r = v instanceof ListView ? listOperation((ListView) v, key, op) : formOperation(v, key, op);
        if (r != null && !r.isSuccess() || r != null && !r.getAllErrorOrValidateInfo().isEmpty()) {
            v.getLog().add("operation " + key + (r.isSuccess() ? " done" : " failed") + ": " + messages(r));
        }
        fire(v, pl -> pl.afterDoOperation(new AfterDoOperationEventArgs(op, key, r)));
        return r;
    }

    private static String messages(OperationResult r) {
        List<String> m = new ArrayList<>();
        if (r.getMessage() != null) {
            m.add(r.getMessage());
        }
        r.getAllErrorOrValidateInfo().forEach(i -> m.add(i.getMessage()));
        return String.join("; ", m);
    }

    private static OperationResult done() {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }

    private static OperationResult formOperation(FormView v, String key, FormOperate op) {
        AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
        String entry = mainEntry(v);
        EntryGrid grid = v.getControl(entry);
        switch (key) {
            case "newentry":
            case "addrow": {
                int row = m.createNewEntryRow(entry);
                grid.selectRows(row);
                bindEntry(v, entry);
                return done();
            }
            case "deleteentry":
            case "deleterow":
                m.deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows();
                return done();
            case "copyentryrow": {
                List<RowDataEntity> added = new ArrayList<>();
                DynamicObjectCollection rows = m.getEntryEntity(entry);
                for (int i : grid.getSelectRows()) {
                    DynamicObject c = Store.copy(rows.get(i));
                    c.set("id", 0L);
                    rows.add(c);
                    added.add(new RowDataEntity(rows.size() - 1, c));
                }
                m.renumber(entry);
                m.fireAdded(entry, added);
                bindEntry(v, entry);
                return done();
            }
            case "refresh": {
                Object pk = m.getDataEntity().getPkValue();
                if (Values.toLong(pk) != 0L) {
                    m.setDataEntity(Store.get().load(m.getDataEntityType().getName(), pk));
                    fire(v, pl -> pl.afterLoadData(new EventObject(v)));
                }
                bind(v);
                return done();
            }
            // Closing through this operation fires no beforeClosed, so plug-ins can neither cancel
            // it nor check for changed data, unlike the platform, which calls beforeClosed before
            // a form closes.
            case "close":
                close(v);
                return done();
            default: {
                if (Bindings.list("formOperations", v.getEntityId()).contains(key)) {
                    // an operation of the form's own (no bill operation): only the plug-ins' events
                    v.getLog().add("operation " + key + " done");
                    return done();
                }
                String entity = m.getDataEntityType().getName();
                OperationResult r = Operations.run(key, entity, new DynamicObject[] {m.getDataEntity()}, op.getOption());
                Object pk = m.getDataEntity().getPkValue();
                if (r.isSuccess() && Values.toLong(pk) != 0L && Store.get().exists(entity, pk)) {
                    m.setDataEntity(Store.get().load(entity, pk));
                    bindEntries(v);
                }
                v.getLog().add("operation " + key + (r.isSuccess() ? " done" : " failed"));
                return r;
            }
        }
    }

    // ---------------------------------------------------------------- lists

    /** Opens a list bound in "lists" (or a list of an entity shown by a plug-in). */
    public static ListView openList(String listKey, ListShowParameter p, FormView parent) {
        JSONObject b = Bindings.section("lists").getJSONObject(listKey);
        b = b == null ? new JSONObject() : b;
        if (p == null) {
            p = new ListShowParameter();
            p.setBillFormId(listKey);
        }
        p.setFormId(listKey);
        prepare(p, parent);
        String entity = b.getString("entity") == null ? listKey : b.getString("entity");
        ListView v = new ListView(p, parent, entity, b.getString("entry"));
        VIEWS.put(p.getPageId(), v);
        addPlugins(v, b.getJSONArray("plugins") == null ? new JSONArray() : b.getJSONArray("plugins"));
        fire(v, AbstractFormPlugin::initialize);
        fire(v, pl -> pl.registerListener(new EventObject(v)));
        fire(v, pl -> pl.beforeBindData(new EventObject(v)));
        fire(v, pl -> pl.afterBindData(new EventObject(v)));
        refreshList(v);
        current = v;
        return v;
    }

    /** Loads the list: setFilter gets its filters, then the bills passing them all are shown. */
    public static void refreshList(ListView v) {
        ListShowParameter p = v.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        JSONObject b = Bindings.section("lists").getJSONObject(v.getFormShowParameter().getFormId());
        JSONArray preset = b == null ? null : b.getJSONArray("filters");
        if (preset != null) {
            for (int i = 0; i < preset.size(); i++) {
                JSONArray f = preset.getJSONArray(i);
                filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            }
        }
        SetFilterEvent e = new SetFilterEvent(v, filters);
        List<QFilter> core = new ArrayList<>();
        for (AbstractFormPlugin pl : new ArrayList<>(v.getPlugins())) {
            if (pl instanceof AbstractListPlugin) {
                // each plug-in sets its own core filters: one plug-in's do not replace another's
                e.setBasedataCoreQFilters(null);
                ((AbstractListPlugin) pl).setFilter(e);
                core.addAll(e.getBasedataCoreQFilters());
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(core);
        v.setRows(Query.objects(v.getListEntity(), all.toArray(new QFilter[0])));
        v.getLog().add("list shows " + names(v.getRows()) + " (filters " + all + ")");
    }

    private static OperationResult listOperation(ListView v, String key, FormOperate op) {
        Object[] pks = v.getSelectedRows().getPrimaryKeyValues();
        switch (key) {
            case "refresh":
                refreshList(v);
                return done();
            case "copy": {
                if (pks.length == 0) {
                    return done();
                }
                BillShowParameter p = new BillShowParameter();
                p.setFormId(v.getEntityId());
                openBill(p, v, Store.get().load(v.getListEntity(), pks[0]));
                return done();
            }
            default: {
                OperationResult r = Operations.run(key, v.getListEntity(), pks, op.getOption());
                v.getLog().add("operation " + key + (r.isSuccess() ? " done" : " failed") + " on " + pks.length + " bill(s)");
                return r;
            }
        }
    }

    // ---------------------------------------------------------------- import

    /**
     * Imports bills (JSON objects; arrays are entries) into a form: the import plug-ins bound in
     * "imports" give the import type and drop bills in beforeSave; each kept bill is filled into a
     * new bill of the form, whose plug-ins get afterImportData, and the bills are saved.
     */
    public static OperationResult importBills(String formId, JSONArray bills, ImportLogger logger) {
        List<ImportBillData> datas = new ArrayList<>();
        int rowNo = 1;
        for (int i = 0; i < bills.size(); i++) {
            JSONObject data = bills.getJSONObject(i);
            ImportEntityMapping mapping = new ImportEntityMapping();
            int span = 1;
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (e.getValue() instanceof JSONArray) {
                    ImportEntityMapping em = new ImportEntityMapping();
                    JSONArray rows = (JSONArray) e.getValue();
                    for (int r = 0; r < rows.size(); r++) {
                        rows.getJSONObject(r).keySet().forEach(k -> em.getCols().put(k, new ImportEntityMapping.ColInfo(k, k)));
                    }
                    mapping.getEntries().put(e.getKey(), em);
                    span = Math.max(span, rows.size());
                } else {
                    mapping.getCols().put(e.getKey(), new ImportEntityMapping.ColInfo(e.getKey(), e.getKey()));
                }
            }
            datas.add(new ImportBillData(data, rowNo, rowNo + span - 1, mapping));
            rowNo += span;
        }
        for (Object cls : Bindings.list("imports", formId)) {
            BatchImportPlugin p = Bindings.create((String) cls);
            // The import type and the locked UIs a plug-in gives are only logged here. Every bill
            // is still filled into a new bill and saved, whereas the platform's override types
            // update bills that already exist.
            logger.getMessages().add("import type " + p.getDefaultImportType() + ", locks " + p.getDefaultLockUIs());
            p.fireBeforeSave(datas, logger);
        }
        List<DynamicObject> kept = new ArrayList<>();
        FormView before = current;
        for (ImportBillData d : datas) {
            BillView v = openBill(formId, null, null, null, before);
            AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
            m.beginInit();
            for (Map.Entry<String, Object> e : d.getData().entrySet()) {
                if (e.getValue() instanceof JSONArray) {
                    JSONArray rows = (JSONArray) e.getValue();
                    for (int r = 0; r < rows.size(); r++) {
                        int idx = m.getEntryRowCount(e.getKey());
                        m.getEntryEntity(e.getKey()).add(m.newRow(e.getKey()));
                        m.renumber(e.getKey());
                        for (Map.Entry<String, Object> f : rows.getJSONObject(r).entrySet()) {
                            m.setValue(f.getKey(), valueOf(m, f.getKey(), f.getValue()), idx);
                        }
                    }
                } else {
                    m.setValue(e.getKey(), valueOf(m, e.getKey(), e.getValue()));
                }
            }
            m.endInit();
            ImportDataEventArgs args = new ImportDataEventArgs(v);
            fire(v, pl -> pl.afterImportData(args));
            kept.add(m.getDataEntity());
            close(v);
        }
        current = before;
        if (kept.isEmpty()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        return Operations.run("save", formId, kept.toArray(new DynamicObject[0]), null);
    }

    /**
     * A scenario's value for a field: "@entity:id" is the stored object, {"number": n} (or {"name": n}) finds the basedata object the
     * field refers to by number; anything else is taken as given (ids are resolved by the model).
     */
    public static Object valueOf(AbstractFormDataModel m, String key, Object raw) {
        if (raw instanceof String && ((String) raw).startsWith("@") && ((String) raw).contains(":")) {
            String[] p = ((String) raw).substring(1).split(":", 2);
            return Store.get().find(p[0], p[1]);
        }
        if (!(raw instanceof JSONObject)) {
            return HostRunner.convert(raw);
        }
        JSONObject o = (JSONObject) raw;
        String entry = m.entryOf(key);
        String ref = Meta.refEntity(entry == null ? m.getDataEntityType() : m.getDataEntityType().entryType(entry), key);
        String prop = o.containsKey("number") ? "number" : "name";
        for (DynamicObject b : Store.get().all(ref)) {
            if (Values.same(b.get(prop), o.get(prop))) {
                return b;
            }
        }
        throw new IllegalArgumentException("no " + ref + " with " + prop + " " + o.get(prop));
    }

    // ---------------------------------------------------------------- printing

    /**
     * What the view showed since the last call, its locked fields, the combo items plug-ins set, and
     * the model's fields and rows.
     */
    public static String describe(FormView v) {
        StringBuilder b = new StringBuilder();
        b.append("[").append(v instanceof ListView ? "list " : "form ").append(v.getEntityId())
                .append(" page ").append(v.getPageId()).append("]\n");
        for (String l : v.getLog()) {
            b.append("  ").append(l).append('\n');
        }
        v.getLog().clear();
        if (v instanceof ListView) {
            b.append("  rows: ").append(names(((ListView) v).getRows())).append('\n');
            return b.toString();
        }
        if (v.getModel() == null) {
            return b.toString();
        }
        List<String> locked = new ArrayList<>();
        v.getEnabled().forEach((k, on) -> {
            if (!on) {
                locked.add(k);
            }
        });
        if (!locked.isEmpty()) {
            b.append("  locked: ").append(locked).append('\n');
        }
        v.getControls().forEach((k, c) -> {
            List<ComboItem> items = c instanceof ComboEdit ? ((ComboEdit) c).getComboItems() : null;
            if (items != null) {
                b.append("  combo ").append(k).append(": ").append(items).append('\n');
            }
        });
        DynamicObject bill = v.getModel().getDataEntity();
        b.append("  fields: ").append(fields(bill)).append('\n');
        for (String entry : bill.getDataEntityType().entryTypes().keySet()) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
            for (int i = 0; i < rows.size(); i++) {
                b.append("  ").append(entry).append('[').append(i).append("]: ").append(fields(rows.get(i))).append('\n');
            }
        }
        return b.toString();
    }

    private static String fields(DynamicObject o) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object val = e.getValue();
            if (val == null || val instanceof DynamicObjectCollection) {
                continue;
            }
            b.append(e.getKey()).append('=').append(show(val)).append(' ');
        }
        return b.toString().trim();
    }

    /** A value as printed: basedata by number (or name, else id), others as text. */
    public static String show(Object val) {
        if (val instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) val;
            Object n = d.values().get("number");
            if (n == null) {
                n = d.values().get("billno");
            }
            return n != null ? Values.str(n) : Values.str(d.getPkValue());
        }
        return Values.str(val);
    }

    private static String names(List<DynamicObject> objs) {
        List<String> n = new ArrayList<>();
        for (DynamicObject o : objs) {
            n.add(show(o));
        }
        return n.toString();
    }
}
