// Stand-in of the host platform's API (not the real platform): the rows chosen in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The bills' keys, each once. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> s = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            s.add(r.getPrimaryKeyValue());
        }
        return s.toArray();
    }
}
