// Stand-in of the host platform's API (not the real platform): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }
}
