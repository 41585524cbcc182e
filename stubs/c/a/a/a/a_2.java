// Stand-in for the Play billing client's AcknowledgePurchaseParams and its builder (not served
// here).
package c.a.a.a;

public class a_2 {
    final String token;

    private a_2(String token) {
        this.token = token;
    }

    public static a_3 c() {
        return new a_3();
    }

    public static class a_3 {
        private String token;

        /** The purchase token. */
        public a_3 b(String token) {
            this.token = token;
            return this;
        }

        /** The developer payload. */
        public a_3 a(String payload) {
            // Drops payload; real builder keeps it.
            return this;
        }

        public a_2 a() {
            return new a_2(token);
        }
    }
}
