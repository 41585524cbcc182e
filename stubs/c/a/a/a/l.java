// Stand-in for the Play billing client's SkuDetailsResponseListener (not served here).
package c.a.a.a;

import java.util.List;

public interface l {
    void a(g billingResult, List<j> skuDetailsList);
}
