// Stand-in of the host platform's API (not the real platform): the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
