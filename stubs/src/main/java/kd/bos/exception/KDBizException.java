/*
 * Stand-in of the host platform's business exception.
 */
package kd.bos.exception;

/**
 * 业务异常替身
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
