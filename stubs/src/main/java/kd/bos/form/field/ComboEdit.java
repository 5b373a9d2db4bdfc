// Stand-in of the host platform's API (not the real platform): a combo field's control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    /** The items set on the control, or null when it shows its property's items. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
