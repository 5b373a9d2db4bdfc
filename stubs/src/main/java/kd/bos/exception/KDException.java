// Stand-in of the host platform's API (not the real platform): the platform's exception, with an
// error code whose message (formatted with the arguments, if any) is the exception's message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode code, Object[] args) {
        String m = code == null ? null : code.getMessage();
        if (m != null && args != null && args.length > 0) {
            try {
                return String.format(m, args);
            } catch (java.util.IllegalFormatException e) {
                return m;
            }
        }
        return m;
    }
}
