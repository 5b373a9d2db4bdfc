// Stand-in of the host platform's API (not the real platform): the conversion directions a material
// allows between its inventory unit and its second unit (material field "unitconvertdir").
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
    /** inventory unit to second unit */
    UINV_U2ND("A"),
    /** second unit to inventory unit */
    U2ND_UINV("B"),
    /** both ways */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
