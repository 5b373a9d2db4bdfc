// Stand-in of the host platform's API (not the real platform): the type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BillEntityType(String name) {
        super(name);
    }
}
