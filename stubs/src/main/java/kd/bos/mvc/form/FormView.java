// Stand-in of the host platform's API (not the real platform): a form's view: its controls by key,
// enable state, page cache, parent view, and what it showed (notifications, message and
// confirm boxes, forms) for the host (kd.bos.host.FormHost) to print and answer.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.FormMeta;
import kd.bos.host.Meta;
import kd.bos.mvc.cache.PageCache;

/**
 * A view that keeps its state in memory for the host to drive. Controls are made on the first
 * getControl and cached by key; the class is chosen by key prefix, then by the model's metadata
 * (entry grid, text, combo, unit or basedata field), and is basedata when no model is set. Enable
 * state is stored per field or per "field#row", and isEnabled falls back from the row to the field
 * to true. Messages, notifications and confirms reach no client: they only append lines to a log,
 * and confirm listeners wait in a list for the host to answer. Operations, shown forms, entry
 * refreshes and close are passed to the host classes.
 */
public class FormView implements IFormView {
    private final FormShowParameter param;
    private final FormView parent;
    private final PageCache pageCache;
    private AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private boolean closed;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.pageCache = new PageCache(param.getPageId());
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** What the view showed since the host last read it (the host empties it). */
    public List<String> getLog() {
        return log;
    }

    /** Confirm boxes not yet answered. */
    public List<ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    /** Forms shown from this view, in order. */
    public List<FormShowParameter> getShown() {
        return shown;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return param.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.view(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** The control made for a key: entry grids, text, combo, unit and basedata fields by metadata. */
    protected Control createControl(String key) {
        if (key.startsWith("progressbar")) {
            return new ProgressBar();
        }
        if (key.startsWith("lbl") || key.startsWith("label")) {
            return new Label();
        }
        if (model == null) {
            return new BasedataEdit();
        }
        String entity = model.getDataEntityType().getName();
        if ("mulbasedata".equals(FormMeta.kind(entity, null, key))) {
            // a multi-select basedata field: its values are rows holding fbasedataid
            return new BasedataEdit();
        }
        if (model.getDataEntityType().isEntry(key) || FormMeta.fields(entity).keySet().stream()
                .anyMatch(k -> k.startsWith(key + "."))) {
            return new EntryGrid();
        }
        String entry = model.entryOf(key);
        String kind = FormMeta.kind(entity, entry, key);
        if ("text".equals(kind)) {
            return new TextEdit();
        }
        if ("combo".equals(kind)) {
            return new ComboEdit();
        }
        String ref = Meta.refEntity(entry == null ? model.getDataEntityType()
                : model.getDataEntityType().entryType(entry), key);
        return "bd_measureunits".equals(ref) ? new UnitEdit() : new BasedataEdit();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return FormHost.doOperation(this, operateKey);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, enable);
        }
    }

    /** Whether a field (of a row, or -1) is enabled: the row's setting, else the field's, else true. */
    public boolean isEnabled(String key, int row) {
        Boolean b = row >= 0 ? enabled.get(key + "#" + row) : null;
        if (b == null) {
            b = enabled.get(key);
        }
        return b == null || b;
    }

    @Override
    public void showForm(FormShowParameter p) {
        FormHost.showForm(this, p);
    }

    @Override
    public void showMessage(String msg) {
        log.add("message: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        log.add("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log.add("success: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log.add("error: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener l) {
        log.add("confirm (" + options + "): " + msg);
        confirms.add(l);
    }

    @Override
    public void updateView() {
        FormHost.bindEntries(this);
    }

    @Override
    public void updateView(String key) {
        if (model != null && model.getDataEntityType().isEntry(key)) {
            // the rows a plug-in put into the entry are numbered again, as the host's grid does
            model.renumber(key);
            FormHost.bindEntry(this, key);
        }
    }

    @Override
    public void close() {
        kd.bos.host.ProgressForms.close(this);
    }
}
