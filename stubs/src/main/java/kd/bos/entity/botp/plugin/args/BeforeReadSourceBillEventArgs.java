// Stand-in of the host platform's API (not the real platform): raised before the write-back reads
// the source (upstream) bills; the fields a plug-in adds are loaded with them.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;

public class BeforeReadSourceBillEventArgs {
    private final BillEntityType srcMainType;
    private final List<String> fieldKeys = new ArrayList<>();

    public BeforeReadSourceBillEventArgs(BillEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
