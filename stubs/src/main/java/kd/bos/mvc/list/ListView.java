// Stand-in of the host platform's API (not the real platform): the view of a list over one entity:
// the bills its filters let through, and the rows chosen in it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private final String entity;
    private final String entryKey;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(ListShowParameter param, FormView parent, String entity, String entryKey) {
        super(param, parent);
        this.entity = entity;
        this.entryKey = entryKey;
    }

    public String getListEntity() {
        return entity;
    }

    /** The bills the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** Chooses the shown bills with these ids: one row per entry row when the list shows an entry. */
    public void select(List<Object> ids) {
        selected.clear();
        for (Object id : ids) {
            for (DynamicObject b : rows) {
                if (String.valueOf(b.getPkValue()).equals(String.valueOf(id))) {
                    add(b);
                }
            }
        }
    }

    private void add(DynamicObject b) {
        if (entryKey != null && !b.getDynamicObjectCollection(entryKey).isEmpty()) {
            for (DynamicObject r : b.getDynamicObjectCollection(entryKey)) {
                ListSelectedRow s = new ListSelectedRow(b.getPkValue(), r.getPkValue(), entryKey);
                s.setBillNo(b.getString("billno"));
                selected.add(s);
            }
        } else {
            ListSelectedRow s = new ListSelectedRow(b.getPkValue());
            s.setBillNo(b.getString("billno"));
            selected.add(s);
        }
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }
}
