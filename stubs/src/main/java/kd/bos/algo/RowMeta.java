// Stand-in of the host platform's API (not the real platform): the field names of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The index of a field (exact name first, then ignoring case), or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
