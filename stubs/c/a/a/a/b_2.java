// Stand-in for the Play billing client's AcknowledgePurchaseResponseListener (not served here).
package c.a.a.a;

public interface b_2 {
    void a(g billingResult);
}
