// Stand-in for the Play billing client's BillingClientStateListener (not served here).
package c.a.a.a;

public interface e_2 {
    /** Setup finished. */
    void a(g billingResult);

    /** Service disconnected. */
    void a();
}
