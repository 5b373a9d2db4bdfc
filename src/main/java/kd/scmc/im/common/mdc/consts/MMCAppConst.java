/*
 * Holds two fixed string constants, POM and OM, for use elsewhere.
 */
package kd.scmc.im.common.mdc.consts;

public class MMCAppConst {
    public static final String POM = "064+TL0DU6T9";
    public static final String OM = "1/OY+A2+47UY";
}
