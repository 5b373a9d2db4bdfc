// Stand-in of the host platform's API (not the real platform): the fields a write-back plug-in
// asks to have loaded on the bill being written back from.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
