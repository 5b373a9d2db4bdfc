// Stand-in of the host platform's API (not the real platform): the values of entry rows created in one batch.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** Adds a field with its values for the rows added so far (row i gets values[i]). */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length && i < rows.size(); i++) {
            Object[] r = Arrays.copyOf(rows.get(i), fields.size());
            r[fields.size() - 1] = values[i];
            rows.set(i, r);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }
}
