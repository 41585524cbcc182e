// Stand-in for the Play billing client's BillingFlowParams and its builder (not served here).
package c.a.a.a;

public class f {
    final j skuDetails;

    private f(j skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static a_2 l() {
        return new a_2();
    }

    public static class a_2 {
        private j skuDetails;

        public a_2 a(j skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** The account id. */
        public a_2 a(String accountId) {
            // Ignored; the real builder stores it.
            return this;
        }

        /** The old sku. */
        public a_2 b(String oldSku) {
            return this;
        }

        public f a() {
            return new f(skuDetails);
        }
    }
}
