// Stand-in for the Play billing client's PurchasesUpdatedListener (not served here).
package c.a.a.a;

import java.util.List;

public interface i {
    void a(g billingResult, List purchases);
}
