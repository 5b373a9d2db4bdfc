// Stand-in of the host platform's API (not the real platform): copies data objects. Entry rows are
// copied; basedata and other bills referred to are shared. With clearPrimaryKeyValue the copy and
// its entry rows get id 0 (new objects, ids given on save).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.host.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty has no effect: every property of the stand-in's objects is stored. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = Store.copy(source);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject o) {
        if (o.values().containsKey("id")) {
            o.set("id", 0L);
        }
        for (Object v : new ArrayList<>(o.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
