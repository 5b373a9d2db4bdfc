// Stand-in of the host platform's API (not the real platform): deletes from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.objects(entity, filters)) {
            if (Store.get().delete(entity, o.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
