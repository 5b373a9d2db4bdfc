// Stand-in of the host platform's API (not the real platform): a row chosen in a list: the bill's and the entry row's keys.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String billNo;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String entryEntityKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.entryEntityKey = entryEntityKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object v) {
        this.primaryKeyValue = v;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object v) {
        this.entryPrimaryKeyValue = v;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue);
    }
}
