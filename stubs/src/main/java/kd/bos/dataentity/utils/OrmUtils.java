// Stand-in of the host platform's API (not the real platform): data object helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** A copy of the object (see CloneUtils): entry rows copied, references shared. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(source);
    }
}
