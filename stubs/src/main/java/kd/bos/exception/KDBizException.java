// Stand-in of the host platform's API (not the real platform): a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
