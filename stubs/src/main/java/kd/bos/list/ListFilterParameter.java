// Stand-in of the host platform's API (not the real platform): the filters a list is opened with.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }
}
