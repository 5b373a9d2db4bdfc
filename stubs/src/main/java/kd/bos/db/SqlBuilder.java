// Stand-in of the host platform's API (not the real platform): SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends text followed by " IN (?, ?, ...)" for the values ("IN (NULL)" when there are none). */
    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(text).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(values[i]);
            }
        }
        sql.append(")");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
