// Stand-in for the Play billing client's BillingResult (not served here): a response code and
// its debug message.
package c.a.a.a;

public class g {
    private final int code;
    private final String message;

    public g(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The response code: 0 OK, 1 user cancelled. */
    public int b() {
        return code;
    }

    /** The debug message. */
    public String a() {
        return message;
    }
}
