// Stand-in of the host platform's API (not the real platform): flat queries over the in-memory
// store (kd.bos.host.Query).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.ListDataSet;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Query.Select select = new Query.Select(selectFields);
        DynamicObjectType type = new DynamicObjectType(Meta.type(entity).getName());
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : limit(Query.rows(entity, select, filters, orderBy), top)) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(select.names.get(i), row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    /**
     * algoKey is not used, and the rows are read into a list-backed DataSet up front rather than
     * from a database query.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Query.Select select = new Query.Select(selectFields);
        return new ListDataSet(select.names, limit(Query.rows(entity, select, filters, orderBy), top));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.objects(entity, filters).isEmpty();
    }

    private static List<Object[]> limit(List<Object[]> rows, int top) {
        return top < 0 || rows.size() <= top ? rows : new ArrayList<>(rows.subList(0, top));
    }
}
