// Stand-in of the host platform's API (not the real platform): object-level data access over the
// in-memory store (queries go through QueryServiceHelper), and new objects and ids.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Ids;
import kd.bos.host.Meta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new, empty object of the entity ("bill") or of one of its entries ("bill.entry"). */
    public DynamicObject newDynamicObject(String entity) {
        int dot = entity.indexOf('.');
        if (dot < 0) {
            return new DynamicObject(Meta.type(entity));
        }
        return new DynamicObject(Meta.type(entity.substring(0, dot)).entryType(entity.substring(dot + 1)));
    }

    /** count new ids from the one id counter. */
    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.next();
        }
        return ids;
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }
}
