// Stand-in of the host platform's API (not the real platform): a DataSet grouped by fields; sum(...)
// adds summed fields and finish() gives one row per group (the group fields, then the sums), in the
// order the groups first appear.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.ListDataSet;
import kd.bos.host.Values;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> sums = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields.clone();
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.add(new String[] {field, alias});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>(groupFields.length);
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            BigDecimal[] acc = groups.computeIfAbsent(key, k -> {
                BigDecimal[] a = new BigDecimal[sums.size()];
                Arrays.fill(a, BigDecimal.ZERO);
                return a;
            });
            for (int i = 0; i < sums.size(); i++) {
                acc[i] = acc[i].add(Values.toDecimal(row.get(sums.get(i)[0])));
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(groupFields));
        sums.forEach(s -> names.add(s.length > 1 ? s[1] : s[0]));
        List<Object[]> rows = new ArrayList<>(groups.size());
        groups.forEach((key, acc) -> {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < key.size(); i++) {
                r[i] = key.get(i);
            }
            System.arraycopy(acc, 0, r, key.size(), acc.length);
            rows.add(r);
        });
        return new ListDataSet(names, rows);
    }
}
