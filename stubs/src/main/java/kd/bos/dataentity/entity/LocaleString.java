// Stand-in of the host platform's API (not the real platform): a text in the user's language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
