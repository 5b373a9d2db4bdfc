// Stand-in of the host platform's API (not the real platform): a list's grid: refresh reloads the list.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public void refresh() {
        FormHost.refreshList((ListView) view);
    }
}
