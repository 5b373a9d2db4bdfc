// Stand-in of the host platform's API (not the real platform): a forward-only set of rows with
// named fields. Reading rows (next, iteration) uses them up; copy() gives an unread copy.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** True when there is no unread row. */
    boolean isEmpty();

    /** Writes the unread rows (not using them up) to stderr, after the field names when showMeta. */
    void print(boolean showMeta);

    /** An unread copy of the rows not yet read. */
    DataSet copy();

    /** The unread rows for which the expression (e.g. "a = 'x' and b in (1, 2)") holds. */
    DataSet where(String expression);

    DataSet union(DataSet other);

    /** An inner join with another DataSet, built by on(...), select(...) and finish(). */
    JoinDataSet join(DataSet right);

    /** As join, but a left row with no match is kept once, with the right side's fields null. */
    JoinDataSet leftJoin(DataSet right);

    /** Groups the unread rows by the fields; sums are added on the result, finish() gives the rows. */
    default GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    void close();
}
