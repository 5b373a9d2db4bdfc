// Stand-in of the host platform's API (not the real platform): an item of a combo property.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final LocaleString name;
    private final String value;
    private final boolean itemVisible;

    public ValueMapItem(LocaleString name, String value, boolean itemVisible) {
        this.name = name;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}
