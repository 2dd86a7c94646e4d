/*
 * Carries a message plus an error code and detail string, and extends Throwable directly rather
 * than Exception.
 */
package sensors;

public class ProtectException extends Throwable {
    private int code;
    private String detail;

    public ProtectException(String message, int errorCode, String errorDetail) {
        super(message);
        code = errorCode;
        detail = errorDetail;
    }
}
