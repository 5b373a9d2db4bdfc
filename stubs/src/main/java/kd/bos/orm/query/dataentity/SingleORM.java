// Stand-in of the host platform's API (not the real platform): runs a SQL query on the in-process
// H2 database and gives its rows as objects whose properties are the (lower-case) column labels.
package kd.bos.orm.query.dataentity;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SingleORM {
    private SingleORM() {
    }

    /** type may be null: the rows then get a plain type of their own. */
    public static DynamicObjectCollection query(DynamicObjectType type, String sql, SqlParameter[] params) {
        DynamicObjectType t = type != null ? type : new DynamicObjectType("sqlrow");
        DynamicObjectCollection result = new DynamicObjectCollection(t, null);
        try (DataSet ds = DB.queryDataSet("SingleORM", DBRoute.base, sql, params)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject o = new DynamicObject(t);
                for (int i = 0; i < names.length; i++) {
                    o.set(names[i], row.get(i));
                }
                result.add(o);
            }
        }
        return result;
    }
}
