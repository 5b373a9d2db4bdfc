// Stand-in of the host platform's API (not the real platform): an item of a combo control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    @Override
    public String toString() {
        return value + (itemVisible ? "" : "(hidden)");
    }
}
