// Stand-in of the host platform's API (not the real platform): the filters a conversion adds to
// its source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {
    private final List<QFilter> custQFilters = new ArrayList<>();

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
