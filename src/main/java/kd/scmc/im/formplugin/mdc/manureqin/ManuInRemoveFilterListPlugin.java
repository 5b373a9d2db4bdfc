/*
 * List plugin that, when the list is opened from the botp_lookuptracker linked-query view, drops
 * the production domain = A filter so bills of other domains can show too.
 */
package kd.scmc.im.formplugin.mdc.manureqin;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

//关联查询时移除生产域为A的过滤条件
public class ManuInRemoveFilterListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter>  filters = e.getQFilters();
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // With no parent view, all filters stay in place.
        IFormView viewNoPlugin = this.getView().getViewNoPlugin(parentPageId);
        if(viewNoPlugin == null) return;
        String entityId = viewNoPlugin.getEntityId();
        QFilter removeFilter = null;
        for(QFilter filter : filters) {
            if("botp_lookuptracker".equals(entityId) && "productiondomain".equals(filter.getProperty())) {
                Object value = filter.getValue();
                if("A".equals(value)) {
                    removeFilter = filter;
                }
            }
        }
        // Only the last matching filter is removed; when nothing matches, remove(null) leaves the
        // list unchanged.
        filters.remove(removeFilter);
    }


}
