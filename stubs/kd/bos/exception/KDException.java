// Stand-in for the platform's KDException (see README).
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause) {
        super(cause);
    }
}
