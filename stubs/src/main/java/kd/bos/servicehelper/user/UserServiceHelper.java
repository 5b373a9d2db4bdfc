// Stand-in of the host platform's API (not the real platform): the current user, from the request
// context; the user object is the stored bos_user of that id.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The stored bos_user of the current user (all its fields), or an object with just its id. */
    public static DynamicObject getCurrentUser(String selectFields) {
        long id = getCurrentUserId();
        DynamicObject u = Store.get().find("bos_user", id);
        if (u == null) {
            u = new DynamicObject(Meta.type("bos_user"));
            u.set("id", id);
        }
        return u;
    }
}
