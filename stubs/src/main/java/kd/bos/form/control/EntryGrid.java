// Stand-in of the host platform's API (not the real platform): the grid of an entry: selected rows and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    /**
     * The focus row is ignored here, so only the selection changes, whereas the platform's
     * overload also moves the grid's focus to that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    public void addDataBindListener(EntryGridBindDataListener l) {
        bindListeners.add(l);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        if (!hyperListeners.contains(l)) {
            hyperListeners.add(l);
        }
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    /** Clears the selection. */
    public void clearEntryState() {
        selectRows();
    }

    private int pageRows = 50;

    /** Rows per page. */
    public int getPageRow() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /** The grid's rows: the entry rows of the view's model. */
    public EntryData getEntryData() {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        return new EntryData(rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
