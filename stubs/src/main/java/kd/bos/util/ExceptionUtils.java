// Stand-in of the host platform's API (not the real platform): exception helpers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
