// Stand-in of the host platform's API (not the real platform): the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
