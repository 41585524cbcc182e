// Stand-in for the Play billing client's Purchase (not served here): made from its json and
// signature; the json holds orderId, productId, purchaseToken, purchaseState and acknowledged.
package c.a.a.a;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class h {
    private final String json;
    private final String signature;
    private final JSONObject object;

    public h(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.object = new JSONObject(json);
    }

    /** The order id. */
    public String a() {
        return object.optString("orderId");
    }

    /** The signed json. */
    public String b() {
        return json;
    }

    /** The purchase state: 1 purchased. */
    public int c() {
        return object.optInt("purchaseState");
    }

    /** The purchase token. */
    public String d() {
        return object.optString("purchaseToken");
    }

    /** The signature. */
    public String e() {
        return signature;
    }

    /** The product id. */
    public String f() {
        return object.optString("productId");
    }

    /** Whether the purchase is acknowledged. */
    public boolean g() {
        return object.optBoolean("acknowledged");
    }

    /** The purchases of one type and the result of the query. */
    public static class a_2 {
        private final g result;
        private final List<h> purchases;

        public a_2(g result, List<h> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public g a() {
            return result;
        }

        public List<h> b() {
            return purchases;
        }

        public int c() {
            return result.b();
        }
    }
}
