// Stand-in of the host platform's API (not the real platform): text helpers.
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
