// Stand-in of the host platform's API (not the real platform): runs SQL on the one in-process H2
// database (kd.bos.host.H2), whatever the route. Parameters bind by position; a SqlParameter binds
// its value. SQL run while a TX handle is open on the thread joins that transaction.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.H2;
import kd.bos.host.ListDataSet;
import kd.bos.host.Values;

public final class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= n; i++) {
                names.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    row[i - 1] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                }
                rows.add(row);
            }
            return new ListDataSet(names, rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    /** Runs an insert, update or delete and gives the count of rows it touched. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Runs the statement once per parameter row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        return run(sql, c -> {
            int[] counts = new int[paramRows.size()];
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < paramRows.size(); i++) {
                    bind(ps, paramRows.get(i));
                    counts[i] = ps.executeUpdate();
                }
            }
            return counts;
        });
    }

    private interface Work<T> {
        T apply(Connection c) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.apply(tx.getConnection());
            }
            try (Connection c = H2.connection()) {
                return work.apply(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                v = ((SqlParameter) v).getValue();
            }
            v = Values.plain(v);
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
