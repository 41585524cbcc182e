/*
 * Unchecked exception that carries an integer code alongside its message, read back through
 * getCode.
 */
package app.billing;

public class BillingException extends RuntimeException {
    private int code;

    public BillingException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
