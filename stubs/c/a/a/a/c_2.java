// Stand-in for the Play billing client (not served here): a billing service that answers unpaid.
// Its store catalog holds the app's one product, "comets.yearly.com" as a subscription. A purchase
// flow buys nothing: it reports to the purchases-updated listener that the user cancelled. Owned
// purchases exist only where a test's own call adds them (addOwnedPurchase).
package c.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_2 {
    private static final List<j> catalog = new ArrayList<>();
    private static final Map<String, List<h>> owned = new HashMap<>();
    private static final List<c_2> clients = new ArrayList<>();

    static {
        reset();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final i purchasesListener;
    private e_2 stateListener;
    private boolean ready;

    private c_2(i purchasesListener) {
        this.purchasesListener = purchasesListener;
        clients.add(this);
    }

    /** Puts the catalog back to the app's one product and forgets every owned purchase. */
    public static void reset() {
        catalog.clear();
        catalog.add(new j("comets.yearly.com", "subs"));
        owned.clear();
    }

    public static void addProduct(String sku, String type) {
        catalog.add(new j(sku, type));
    }

    public static void addOwnedPurchase(String type, h purchase) {
        if (!owned.containsKey(type)) {
            owned.put(type, new ArrayList<h>());
        }
        owned.get(type).add(purchase);
    }

    /** The service drops every client's connection. */
    public static void disconnectAll() {
        for (c_2 client : clients) {
            if (client.ready) {
                client.ready = false;
                client.stateListener.a();
            }
        }
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    /** Whether the client is connected. */
    public boolean a() {
        return ready;
    }

    /** Starts the connection; setup reports OK on the main thread. */
    public void a(final e_2 listener) {
        stateListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.a(new g(0, ""));
            }
        });
    }

    /** Whether a feature is supported: every feature is. */
    public g a(String feature) {
        return new g(0, "");
    }

    /** The owned purchases of a type. */
    public h.a_2 b(String type) {
        // Answers even when not connected; the real client then reports SERVICE_DISCONNECTED.
        List<h> list = owned.containsKey(type) ? owned.get(type) : new ArrayList<h>();
        return new h.a_2(new g(0, ""), new ArrayList<>(list));
    }

    /** Answers the catalog's details for the skus asked for, of the type asked for. */
    public void a(final k params, final l listener) {
        final List<j> details = new ArrayList<>();
        for (j product : catalog) {
            if (params.skus.contains(product.d()) && product.type().equals(params.type)) {
                details.add(product);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new g(0, ""), details);
            }
        });
    }

    /** Launches the purchase flow, in which nothing is bought. */
    public g a(Activity activity, f params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.a(new g(1, "User canceled"), null);
            }
        });
        return new g(0, "");
    }

    /** Acknowledges a purchase. */
    public void a(c.a.a.a.a_2 params, final b_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new g(0, ""));
            }
        });
    }

    public static class a_2 {
        private i listener;

        /** Enables pending purchases. */
        public a_2 b() {
            // Has no effect here; the real build() throws unless this was called.
            return this;
        }

        public a_2 a(i listener) {
            this.listener = listener;
            return this;
        }

        public c_2 a() {
            // No listener check here, unlike the real build(), which throws without one.
            return new c_2(listener);
        }
    }
}
