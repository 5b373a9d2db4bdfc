// Stand-in of the host platform's API (not the real platform): the import file's columns of an entity and its entries.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    public static class ColInfo {
        private final String displayName;
        private final String property;

        public ColInfo(String property, String displayName) {
            this.property = property;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getProperty() {
            return property;
        }
    }
}
