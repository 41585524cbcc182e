// Stand-in for the Play billing client's SkuDetails (not served here): a product of the store
// stand-in's catalog.
package c.a.a.a;

public class j {
    private final String sku;
    private final String type;

    public j(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    /** The product id. */
    public String d() {
        return sku;
    }

    String type() {
        return type;
    }
}
