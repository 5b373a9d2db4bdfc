// Part of the host platform's stand-in (not the real platform): the DataSet over a list of rows.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An in-memory DataSet over its own copy of a list of Object[] rows, with a read position that
 * next and the iterator advance. The where and union methods, and a join's finish, use up this
 * set's unread rows and return a new ListDataSet. Union and join also read the other set to its
 * end. copy returns a new set of the unread rows and leaves the position where it was. A join
 * matches a pair of rows only when all on-fields are non-null and equal by Values.same. A join's
 * select fields are written "f" or "f as alias" and are looked up on the left side first. Values
 * read through a ListRow pass through Values.plain.
 */
public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    /** Rows hold one value per field name, in the same order. */
    public ListDataSet(List<String> fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames.toArray(new String[0]));
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(meta, rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void print(boolean showMeta) {
        if (showMeta) {
            System.err.println(names());
        }
        for (Object[] r : rows.subList(pos, rows.size())) {
            System.err.println(Arrays.toString(r));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    /** The rows not yet read, which this call uses up. */
    private List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    private List<String> names() {
        return Arrays.asList(meta.getFieldNames());
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(names(), rows.subList(pos, rows.size()));
    }

    @Override
    public DataSet where(String expression) {
        Predicate<Row> test = RowExpr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : take()) {
            if (test.test(new ListRow(meta, r))) {
                kept.add(r);
            }
        }
        return new ListDataSet(names(), kept);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = take();
        int width = meta.getFieldNames().length;
        while (other.hasNext()) {
            Row r = other.next();
            Object[] v = new Object[width];
            for (int i = 0; i < width; i++) {
                v[i] = r.get(i);
            }
            all.add(v);
        }
        return new ListDataSet(names(), all);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join(this, right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(this, right, true);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /**
     * An inner join: rows of both sides whose on-fields are all equal (and not null); a left join
     * also keeps each unmatched left row, with nulls for the right side.
     */
    private static final class Join implements JoinDataSet {
        private final ListDataSet left;
        private final DataSet right;
        private final boolean keepLeft;
        private final List<String[]> on = new ArrayList<>();
        private String[] select;

        Join(ListDataSet left, DataSet right, boolean keepLeft) {
            this.left = left;
            this.right = right;
            this.keepLeft = keepLeft;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.select = fields.clone();
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta lm = left.getRowMeta();
            RowMeta rm = right.getRowMeta();
            List<Object[]> leftRows = left.take();
            List<Object[]> rightRows = new ArrayList<>();
            int rw = rm.getFieldNames().length;
            while (right.hasNext()) {
                Row r = right.next();
                Object[] v = new Object[rw];
                for (int i = 0; i < rw; i++) {
                    v[i] = r.get(i);
                }
                rightRows.add(v);
            }
            String[] fields = select;
            if (fields == null) {
                List<String> all = new ArrayList<>(Arrays.asList(lm.getFieldNames()));
                all.addAll(Arrays.asList(rm.getFieldNames()));
                fields = all.toArray(new String[0]);
            }
            // Each output field: its name, the side it comes from and its index there.
            List<String> outNames = new ArrayList<>();
            int[] side = new int[fields.length];
            int[] index = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String f = fields[i].trim();
                String name = f;
                String[] parts = f.split("(?i)\\s+as\\s+");
                if (parts.length == 2) {
                    f = parts[0].trim();
                    name = parts[1].trim();
                }
                int li = lm.getFieldIndex(f);
                int ri = rm.getFieldIndex(f);
                if (li >= 0) {
                    side[i] = 0;
                    index[i] = li;
                } else if (ri >= 0) {
                    side[i] = 1;
                    index[i] = ri;
                } else {
                    throw new IllegalArgumentException("join: no field " + f);
                }
                outNames.add(name);
            }
            int[] lOn = new int[on.size()];
            int[] rOn = new int[on.size()];
            for (int k = 0; k < on.size(); k++) {
                lOn[k] = lm.getFieldIndex(on.get(k)[0]);
                rOn[k] = rm.getFieldIndex(on.get(k)[1]);
                if (lOn[k] < 0 || rOn[k] < 0) {
                    throw new IllegalArgumentException("join: no field for on " + Arrays.toString(on.get(k)));
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : leftRows) {
                int before = out.size();
                for (Object[] r : rightRows) {
                    boolean match = true;
                    for (int k = 0; k < lOn.length && match; k++) {
                        Object a = l[lOn[k]];
                        Object b = r[rOn[k]];
                        match = a != null && b != null && Values.same(a, b);
                    }
                    if (match) {
                        Object[] v = new Object[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            v[i] = side[i] == 0 ? l[index[i]] : r[index[i]];
                        }
                        out.add(v);
                    }
                }
                if (keepLeft && out.size() == before) {
                    Object[] v = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        v[i] = side[i] == 0 ? l[index[i]] : null;
                    }
                    out.add(v);
                }
            }
            return new ListDataSet(outNames, out);
        }
    }

    /** A row of a ListDataSet. */
    static final class ListRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ListRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        private int index(String field) {
            int i = meta.getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(meta.getFieldNames()));
            }
            return i;
        }

        @Override
        public Object get(String field) {
            return Values.plain(values[index(field)]);
        }

        @Override
        public Object get(int index) {
            return Values.plain(values[index]);
        }

        @Override
        public String getString(String field) {
            return Values.str(get(field));
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Values.toLong(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) Values.toLong(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : Values.toDecimal(v);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Values.toBool(v);
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
