// Stand-in of the host platform's API (not the real platform): what a list (or an F7 list) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Holds the bill form id, the filters and the opening flags of a list; the flags are only stored
 * and have no getters, and selected rows are kept as a copy, with null becoming an empty array.
 */
public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private boolean hasRight;
    private boolean isolationOrg = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private Object[] selectedRows = new Object[0];

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows == null ? new Object[0] : selectedRows.clone();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    @Override
    public String toString() {
        return "ListShowParameter[" + billFormId + " filters " + listFilterParameter.getQFilters()
                + (getCustomParams().isEmpty() ? "" : " " + getCustomParams())
                + (getCloseCallBack() == null ? "" : " callback " + getCloseCallBack().getActionId()) + "]";
    }
}
