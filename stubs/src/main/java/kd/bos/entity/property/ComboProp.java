// Stand-in of the host platform's API (not the real platform): a combo property and its items (from the bindings file's "formfields").
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicObjectType.Prop {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
