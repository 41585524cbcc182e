/*
 * Drives BillingManager end to end under Robolectric: connecting and reconnecting its client,
 * querying and caching sku details, the purchase flow with its progress dialog, store and
 * verification failures, acknowledging purchases and caching owned ones. Before each test, ownKeys
 * makes a fresh RSA key pair and builds the manager from the Base64 public key, so only text
 * signed by sign with the matching private key can verify. json builds purchase text, signed pairs
 * it with its signature, and untilFlowLaunched drives the main looper until the manager holds
 * pendingCallback, which has to happen before a test calls manager.a.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import app.dialog.ProgressDialog;
import app.task.Promise;

import c.a.a.a.c_2;
import c.a.a.a.g;
import c.a.a.a.h;
import c.a.a.a.j;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.business.helper.HelperActivity;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The billing manager against the billing stand-in. Purchases that must verify are signed with
 * the test's own key pair and checked by the test's own BillingManager.
 */
public class BillingTest extends AppTestCase {

    /**
     * Sku used by most tests; querySkuDetail finds it without any addProduct call, so the client
     * already offers it.
     */
    public static final String YEARLY = "comets.yearly.com";

    /**
     * Replaced before every test, so a signature made in one test never verifies in another.
     */
    public KeyPair keys;
    public BillingManager manager;

    @Before
    public void ownKeys() throws Exception {
        // RSA keys pair with the SHA1withRSA signatures made in sign; the verifier test shows
        // PurchaseVerifier accepts that pairing.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The key is passed as Base64 of its X.509 encoding with no line breaks, the same text the
        // verifier test hands to PurchaseVerifier.generatePublicKey.
        manager = new BillingManager(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    /**
     * Signs the UTF-8 bytes of data, so verification holds only for that exact string; one
     * trailing space already fails, as the verifier test shows.
     */
    public String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Concatenates without escaping, so ids and skus must not contain quotes or backslashes;
     * json("o1", YEARLY, 1, false) gives orderId o1, purchaseToken token-o1, purchaseState 1 and
     * acknowledged false.
     */
    public static String json(String orderId, String sku, int state, boolean acknowledged) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-"
                + orderId + "\",\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + "}";
    }

    /**
     * The signature covers exactly this JSON; a forged pair in the tests instead takes a signature
     * over other text.
     */
    public h signed(String orderId, String sku, int state, boolean acknowledged) throws Exception {
        String json = json(orderId, sku, state, acknowledged);
        return new h(json, sign(json));
    }

    /**
     * Returns the same promise so calls can chain, as in settled(p).getResult().
     */
    public static <T> Promise<T> settled(Promise<T> promise) {
        settle(promise::isDone);
        return promise;
    }

    /** Runs the main looper's work one task at a time until the launched flow waits for its purchase. */
    public void untilFlowLaunched() {
        // Gives up after 2000 rounds; an idle looper sleeps briefly so other threads can post,
        // while busy rounds run just one task so the loop stops at the first task that sets
        // pendingCallback.
        for (int i = 0; i < 2000 && ReflectionHelpers.getField(manager, "pendingCallback") == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void workQueuedBeforeTheConnectionRuns_andADisconnectReconnects() {
        c_2 client = ReflectionHelpers.getField(manager, "billingClient");
        // The client starts unconnected and becomes connected through the first getPurchases, so
        // work asked for before the connection still runs and succeeds.
        assertFalse(client.a());
        Promise<Map<String, List<h>>> purchases = manager.getPurchases(true);
        settled(purchases);
        assertTrue(client.a());
        assertTrue(purchases.isSuccess());

        // After disconnectAll, client.a() must turn true again before the next getPurchases is
        // even made, so reconnecting needs no new request.
        c_2.disconnectAll();
        assertFalse(client.a());
        settle(client::a);
        assertTrue(settled(manager.getPurchases(true)).isSuccess());
    }

    @Test
    public void skuQueryMergesSubscriptionsAndInApp_andIsCachedFor10Minutes() {
        // coins.100 is added as an inapp product while YEARLY needs no addProduct call, so one
        // query answers both kinds; an unknown sku gives a null result rather than a failure.
        c_2.addProduct("coins.100", "inapp");
        assertEquals(YEARLY, settled(manager.querySkuDetail(YEARLY)).getResult().d());
        assertEquals("coins.100", settled(manager.querySkuDetail("coins.100")).getResult().d());
        assertNull(settled(manager.querySkuDetail("unknown")).getResult());

        Promise<j> queried = settled(manager.querySkuDetail(YEARLY));
        // After reset and with only a different product offered, the query still comes back done
        // at once and equal to the earlier answer, so no new query reached the client.
        c_2.reset();
        c_2.addProduct(YEARLY + ".gone", "subs");
        Promise<j> cached = manager.querySkuDetail(YEARLY);
        assertTrue(cached.isDone());
        assertEquals(queried.getResult(), cached.getResult());
        // The cache's age is read from the real clock.
        ReflectionHelpers.setField(manager, "lastQueryTime", System.currentTimeMillis() - 10 * 60_000L);
        // Backdating by exactly 10 minutes already counts as stale, so the query goes back to the
        // client and is not done yet.
        assertFalse(manager.querySkuDetail(YEARLY).isDone());
    }

    @Test
    public void purchaseFlowShowsProgress_andTheStandInsAnswerCancelsIt() {
        HelperActivity host = start(HelperActivity.class);
        Promise<List<h>> flow = manager.launchPurchaseFlow(host, YEARLY, null, null, null);
        host.getSupportFragmentManager().executePendingTransactions();
        // The progress dialog exists once pending fragment transactions run, and it is gone after
        // the flow ends cancelled, which is how the client answers a launch here.
        assertTrue(fragment(host, ProgressDialog.class) != null);
        settled(flow);
        assertTrue(flow.isCancelled());
        assertNull(fragment(host, ProgressDialog.class));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup_andAnUnknownSkuFailsWithCode4() {
        HelperActivity host = start(HelperActivity.class);
        Promise<List<h>> cancelled = manager.launchPurchaseFlow(host, YEARLY, null, null, null);
        host.getSupportFragmentManager().executePendingTransactions();
        ProgressDialog progress = fragment(host, ProgressDialog.class);
        // Calling onCancel as a user dismissal would cancels the flow while the sku lookup is
        // still under way.
        progress.onCancel(progress.getDialog());
        assertTrue(settled(cancelled).isCancelled());

        // An sku the client does not know fails with code 4 and that message, and the same text
        // later shows as a toast.
        Promise<List<h>> unknown = settled(manager.launchPurchaseFlow(host, "unknown", null, null, null));
        BillingException error = (BillingException) unknown.getException();
        assertEquals(4, error.getCode());
        assertEquals("Sku is not found", error.getMessage());
        settle(() -> "Sku is not found".equals(toastText()));
    }

    @Test
    public void storeErrorFailsTheFlowWithItsCode() {
        HelperActivity host = start(HelperActivity.class);
        Promise<List<h>> flow = manager.launchPurchaseFlow(host, YEARLY, null, null, null);
        // Waiting first makes manager.a run only after pendingCallback is set.
        untilFlowLaunched();
        // Code 7 with a null list fails the flow with a BillingException carrying 7, and the toast
        // names the code.
        manager.a(new g(7, ""), null);
        settled(flow);
        assertEquals(7, ((BillingException) flow.getException()).getCode());
        settle(() -> "Google Play Error: 7".equals(toastText()));
    }

    @Test
    public void onlyVerifiedPurchasesAreCachedAcknowledgedAndReturned() throws Exception {
        HelperActivity host = start(HelperActivity.class);
        Promise<List<h>> flow = manager.launchPurchaseFlow(host, YEARLY, null, null, null);
        untilFlowLaunched();
        h good = signed("o1", YEARLY, 1, false);
        // forged carries a valid signature over other text, so it must be dropped while good,
        // signed over its own JSON, is kept.
        h forged = new h(json("o2", YEARLY, 1, false), sign("something else"));
        manager.a(new g(0, ""), Arrays.asList(good, forged));
        settled(flow);
        List<h> bought = flow.getResult();
        assertEquals(1, bought.size());
        assertEquals("o1", bought.get(0).a());
        // The cache check comes only after g() of the kept item turns true.
        settle(() -> bought.get(0).g());
        assertTrue(manager.hasCachedPurchases());

        // A second manager with the same key starts with nothing cached; when its only item is
        // forged, the flow fails with code 6 and "not purchase data" and nothing is cached.
        BillingManager other = new BillingManager(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // untilFlowLaunched reads pendingCallback from this field, so it must point at the new
        // manager.
        manager = other;
        Promise<List<h>> none = manager.launchPurchaseFlow(host, YEARLY, null, null, null);
        untilFlowLaunched();
        manager.a(new g(0, ""), Arrays.asList(forged));
        BillingException error = (BillingException) settled(none).getException();
        assertEquals(6, error.getCode());
        assertEquals("not purchase data", error.getMessage());
        assertFalse(manager.hasCachedPurchases());
    }

    @Test
    public void acknowledgeAnswersAtOnceForAnAcknowledgedPurchase_failsForOneNotPurchased_elseAsksTheStore() throws Exception {
        // Already acknowledged: the promise is done with true at once. State 0 fails with code 6;
        // state 1 and not acknowledged goes to the client and resolves true.
        Promise<Boolean> done = manager.acknowledgePurchase(signed("o1", YEARLY, 1, true), null);
        assertTrue(done.isDone());
        assertTrue(done.getResult());
        Promise<Boolean> pending = settled(manager.acknowledgePurchase(signed("o2", YEARLY, 0, false), null));
        assertEquals(6, ((BillingException) pending.getException()).getCode());
        assertTrue(settled(manager.acknowledgePurchase(signed("o3", YEARLY, 1, false), null)).getResult());
    }

    @Test
    public void ownedPurchasesAreVerified_cachedFor15Minutes_andRefreshedBeforeExpiry() throws Exception {
        // A badly signed owned item is left out, leaving an empty list under its sku and nothing
        // cached.
        c_2.addOwnedPurchase("inapp", new h(json("o0", "coins.100", 1, true), sign("forged")));
        Promise<Map<String, List<h>>> first = settled(manager.getPurchases(false));
        assertTrue(first.getResult().get("coins.100").isEmpty());
        assertFalse(manager.hasCachedPurchases());

        c_2.addOwnedPurchase("subs", signed("o1", YEARLY, 1, true));
        // A non-forced call right after the first answers at once without seeing the newly owned
        // item, so the cache stays empty until getPurchases(true) reaches the client.
        assertTrue(manager.getPurchases(false).isDone());
        assertFalse(manager.hasCachedPurchases());
        Promise<Map<String, List<h>>> forced = settled(manager.getPurchases(true));
        assertEquals("o1", forced.getResult().get(YEARLY).get(0).a());
        assertTrue(manager.hasCachedPurchases());

        c_2.addOwnedPurchase("subs", signed("o2", YEARLY, 1, true));
        // Idling just past 10 minutes makes a later non-forced call return both orders, so the
        // stored result is reloaded after that time without forcing.
        idleFor(10 * 60_000L + 1000);
        settle(() -> manager.getPurchases(false).getResult().get(YEARLY).size() == 2);
    }

    @Test
    public void appBillingIsNotSubscribed_andItsPurchaseIsAnsweredUnpaid() {
        HelperActivity host = start(HelperActivity.class);
        BillingManager2 billing = BillingManager2.getInstance();
        // Waits until the singleton's own manager has answered getPurchases, so isSubscribed reads
        // a finished load; buying YEARLY then ends cancelled and changes nothing.
        settle(() -> billing.billingManager.getPurchases(false).isDone());
        assertFalse(billing.isSubscribed());
        assertTrue(settled(billing.purchase(host, YEARLY)).isCancelled());
        assertFalse(billing.isSubscribed());
    }

    @Test
    public void verifierAcceptsOnlyAGoodSignature_andRefusesAKeyItCantRead() throws Exception {
        PublicKey key = PurchaseVerifier.generatePublicKey(
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        String data = json("o1", YEARLY, 1, false);
        // Only the exact data with its own signature verifies; a trailing space, a signature over
        // other text, non-Base64 text, an empty signature, empty data and the app's PUBLIC_KEY all
        // give false.
        assertTrue(PurchaseVerifier.verify(key, data, sign(data)));
        assertFalse(PurchaseVerifier.verify(key, data + " ", sign(data)));
        assertFalse(PurchaseVerifier.verify(key, data, sign("other")));
        assertFalse(PurchaseVerifier.verify(key, data, "not base64 !"));
        assertFalse(PurchaseVerifier.verify(key, data, ""));
        assertFalse(PurchaseVerifier.verify(key, "", sign("")));
        assertFalse(PurchaseVerifier.verify(PurchaseVerifier.generatePublicKey(BillingManager2.PUBLIC_KEY), data, sign(data)));
        try {
            // Text that cannot be read as a key must throw IOException rather than return a value.
            PurchaseVerifier.generatePublicKey("bm90IGEga2V5");
            fail();
        } catch (IOException expected) {
        }
    }
}
