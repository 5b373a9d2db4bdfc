// Stand-in of the host platform's API (not the real platform): a list about to load: its filters, and the core filters a plug-in may replace.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private List<QFilter> coreFilters = new ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getBasedataCoreQFilters() {
        return coreFilters;
    }

    public void setBasedataCoreQFilters(List<QFilter> filters) {
        this.coreFilters = filters == null ? new ArrayList<>() : filters;
    }
}
