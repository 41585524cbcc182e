/*
 * Wraps billingClient in a shared manager that queues work until the client is ready, caches sku
 * lookups and purchase lists, and returns every operation's outcome as a Promise. Public calls
 * wrap their work in Runnables on pendingTasks, and taskRunner drains that queue one task per post
 * on TaskExecutor; when billingClient.a() is false, a connect is scheduled instead. Purchases from
 * queries and from the flow callback both pass PurchaseVerifier with publicKey before entering
 * purchasesByType, whose expiry drives a delayed refresh. launchSkuPurchaseFlow parks its Promise
 * and payload in pendingCallback and pendingPayload, which the a(g, List) override settles and
 * then clears.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import app.dialog.ProgressDialog;
import app.dialog.ToastHelper;
import app.task.BackgroundTask;
import app.task.Promise;
import app.task.TaskExecutor;

import c.a.a.a.b_2;
import c.a.a.a.c_2;
import c.a.a.a.e_2;
import c.a.a.a.f;
import c.a.a.a.g;
import c.a.a.a.h;
import c.a.a.a.i;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.l;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BillingManager implements i {
    /**
     * Set once by getInstance; getCurrentInstance returns null until then.
     */
    private static BillingManager instance;

    private c_2 billingClient;

    /**
     * Verified purchases grouped by purchase.f(). cachePurchases replaces the whole content and
     * addPurchase appends; both push cacheExpiry 15 minutes ahead.
     */
    private Map<String, List<h>> purchasesByType = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by the last finished SkuQueryTask, so it holds only that lookup's
     * entries: asking for sku A after sku B goes back to billingClient. querySkuDetail reads it
     * only within 10 minutes of lastQueryTime, which is set in the same step, so it isn't read
     * before its first assignment.
     */
    private Map<String, j> skuDetailsMap;

    private long lastQueryTime;

    private static String LOG_TAG = "billing";
    private PublicKey publicKey;

    /**
     * Millisecond deadline for purchasesByType. At 0, isCacheValid is false, so getPurchases
     * queries until something has been cached.
     */
    private long cacheExpiry = 0L;

    /**
     * One in-flight purchase flow at a time: a later launch that gets code 0 overwrites it, and
     * a(g, List) nulls it after every callback.
     */
    private Promise<List<h>> pendingCallback;

    private String pendingPayload;

    /**
     * True while a setup call is outstanding, so connectBillingClient doesn't start a second one;
     * onSetupResponse and resetPending clear it.
     */
    private boolean pending;

    /**
     * Work waiting for the client; taskRunner polls one item per post.
     */
    private LinkedBlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<>();

    /**
     * Double-checked under the class lock so that concurrent first calls build a single manager;
     * once instance is set, the context and key of later calls are ignored. An IOException from
     * the constructor leaves instance null.
     */
    public static BillingManager getInstance(Context context, String key) throws IOException {
        if (instance != null) {
            return instance;
        }
        synchronized (BillingManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new BillingManager(context, key);
        }
        return instance;
    }

    public static BillingManager getCurrentInstance() {
        return instance;
    }

    /**
     * The key is turned into publicKey first, so an IOException from generatePublicKey stops
     * construction before any billingClient exists. The manager then passes itself to builder.a
     * and queues the first connect.
     */
    public BillingManager(Context context, String key) throws IOException {
        publicKey = PurchaseVerifier.generatePublicKey(key);
        c_2.a_2 builder = c_2.a(context);
        builder.b();
        builder.a(this);
        billingClient = builder.a();
        scheduleConnect();
    }

    private void scheduleConnect() {
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                connectBillingClient();
            }
        });
    }

    private void scheduleRefresh() {
        // Removing refreshTask first keeps at most one refresh pending however often the cache is
        // updated. With cacheExpiry at now + 15 minutes, the delay is 15 − 5 = 10 minutes, i.e.
        // 600,000 ms.
        TaskExecutor.getInstance().removeCallbacks(refreshTask);
        //缓存过期前 5 分钟重新查询
        TaskExecutor.getInstance().postDelayed(refreshTask,
                cacheExpiry - System.currentTimeMillis() - 5 * 60_000L);
    }

    /**
     * Runs from the no-argument callback of the e_2 listener. It clears pending so that the retry
     * posted by scheduleConnect isn't stopped by the guard in connectBillingClient.
     */
    private void resetPending() {
        pending = false;
        scheduleConnect();
    }

    /**
     * Returns early when billingClient.a() is true or a setup call is already pending. Otherwise
     * it marks pending and hands billingClient an e_2 whose a(g) goes to onSetupResponse and whose
     * a() goes to resetPending.
     */
    private void connectBillingClient() {
        if (billingClient.a()) {
            return;
        }
        if (pending) {
            return;
        }
        pending = true;
        billingClient.a(new e_2() {
            @Override
            public void a(g billingResult) {
                onSetupResponse(billingResult);
            }

            @Override
            public void a() {
                resetPending();
            }
        });
    }

    //是否有已缓存的购买记录
    public boolean hasCachedPurchases() {
        // Expiry is not checked. A key whose list is empty, as collectPurchases leaves it when
        // every purchase of that key fails verification, doesn't count.
        for (Map.Entry<String, List<h>> entry : purchasesByType.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean isCacheValid() {
        return System.currentTimeMillis() < cacheExpiry;
    }

    private void postTask(Runnable task) {
        enqueueTask(task, true);
    }

    /**
     * A null task only nudges the runner. With forceReconnect false, the runner is posted even
     * when billingClient.a() is false. With it true and a() false, the task waits in the queue and
     * a connect is scheduled instead; onSetupResponse drains the queue again after setup.
     */
    private void enqueueTask(Runnable task, boolean forceReconnect) {
        if (task != null) {
            pendingTasks.add(task);
        }
        if (!forceReconnect || billingClient.a()) {
            TaskExecutor.getInstance().post(taskRunner);
        } else {
            scheduleConnect();
        }
    }

    /**
     * Runs one queued task, then calls postTask(null) to post itself again, so the queue drains
     * one task per post and stops once poll returns null. If billingClient.a() is false by then,
     * the re-post becomes a connect attempt.
     */
    private Runnable taskRunner = new Runnable() {
        @Override
        public void run() {
            Runnable task = pendingTasks.poll();
            if (task != null) {
                task.run();
                postTask(null);
            }
        }
    };

    /**
     * Answers from skuDetailsMap when the last finished lookup is under 10 minutes (600,000 ms)
     * old and holds the sku. For example, a lookup 9 minutes ago that holds the sku settles at
     * once, while one 11 minutes ago, or a missing sku, queues a SkuQueryTask.
     */
    public Promise<j> querySkuDetail(String sku) {
        Promise<j> promise = new Promise<>();
        if ((System.currentTimeMillis() - lastQueryTime) < 10 * 60_000L) {
            j tmp = skuDetailsMap.get(sku);
            if (null != tmp) {
                promise.setResult(tmp);
                return promise;
            }
        }

        postTask(new SkuQueryTask(this, sku, promise));
        return promise;
    }

    /**
     * Runs the subs lookup and then the inapp lookup in sequence, merging both into one HashMap.
     * SubsResultListener starts the inapp query only after subs succeeds, and InAppResultListener
     * publishes the merged map. An exception or a cancellation at either step is forwarded to the
     * caller's promise and ends the chain.
     */
    private class SkuQueryTask implements Runnable {
        private final BillingManager manager;

        private final String sku;

        private final Promise promise;

        SkuQueryTask(BillingManager manager, String sku, Promise promise) {
            this.manager = manager;
            this.sku = sku;
            this.promise = promise;
        }

        @Override
        public void run() {
            Map<String, j> skuDetailsMap = new HashMap<>();
            Promise<Map<String, j>> skuQueryStep = new Promise<>();
            Promise<Map<String, j>> skuQueryInappStep = new Promise<>();
            manager.querySkuDetailsAsync(skuQueryStep, sku, "subs");

            skuQueryStep.onComplete(new SubsResultListener(this, skuDetailsMap, skuQueryInappStep));
            skuQueryInappStep.onComplete(new InAppResultListener(this, skuDetailsMap));
        }

        private class SubsResultListener implements Promise.Callback<Map<String, j>> {
            private final SkuQueryTask task;

            private final Map<String, j> map;

            private final Promise<Map<String, j>> inAppPromise;

            SubsResultListener(SkuQueryTask task, Map<String, j> map,
                               Promise<Map<String, j>> inAppPromise) {
                this.task = task;
                this.map = map;
                this.inAppPromise = inAppPromise;
            }

            @Override
            public void accept(Promise<Map<String, j>> promise) {
                if (promise.hasException()) {
                    task.promise.setException(promise.getException());
                } else if (promise.isCancelled()) {
                    task.promise.cancelInternal();
                } else {
                    // An empty or null subs result is not an error; the chain still goes on to
                    // inapp.
                    if (promise.getResult() != null && promise.getResult().size() > 0) {
                        map.putAll(promise.getResult());
                    }
                    task.manager.querySkuDetailsAsync(inAppPromise, task.sku, "inapp");
                }
            }
        }

        private class InAppResultListener implements Promise.Callback<Map<String, j>> {
            private final SkuQueryTask task;
            private final Map<String, j> map;

            InAppResultListener(SkuQueryTask task, Map<String, j> map) {
                this.task = task;
                this.map = map;
            }

            @Override
            public void accept(Promise<Map<String, j>> promise) {
                if (promise.hasException()) {
                    task.promise.setException(promise.getException());
                } else if (promise.isCancelled()) {
                    task.promise.cancelInternal();
                } else {
                    if (promise.getResult() != null && promise.getResult().size() > 0) {
                        map.putAll(promise.getResult());
                    }

                    // The merged map replaces skuDetailsMap, and lastQueryTime restarts the
                    // 10-minute window. When neither type returns the sku, map.get gives null,
                    // which launchPurchaseFlow turns into a BillingException with code 4.
                    task.manager.skuDetailsMap = map;
                    task.manager.lastQueryTime = System.currentTimeMillis();
                    task.promise.setResult(map.get(task.sku));
                }
            }
        }
    }


    /**
     * Queries one sku of one billing type. The listener settles promise with a map keyed by each
     * result's d(), or fails it with the response code.
     */
    private void querySkuDetailsAsync(final Promise<Map<String, j>> promise, final String sku,
                                      final String billingType) {
        k.a_2 skuDetailsParamsBuilder = k.d();
        skuDetailsParamsBuilder.a(Collections.singletonList(sku));
        skuDetailsParamsBuilder.a(billingType);

        billingClient.a(skuDetailsParamsBuilder.a(),
                new SkuDetailsListener(this, promise));
    }

    private class SkuDetailsListener implements l {
        private final Promise promise;

        SkuDetailsListener(BillingManager manager, Promise promise) {
            this.promise = promise;
        }

        @Override
        public void a(g billingResult, List<j> skuDetailsList) {
            // Any code other than 0 becomes a BillingException carrying that code and
            // billingResult.a() as its message; code 0 hands the list to SkuMapTask.
            int responseCode = billingResult.b();
            if (responseCode == 0) {
                TaskExecutor.getInstance().executeTask(null, new SkuMapTask(this, skuDetailsList));
            } else {
                promise.setException(new BillingException(responseCode, billingResult.a()));
            }
        }

        private class SkuMapTask extends BackgroundTask<Void, Map<String, j>> {
            private final SkuDetailsListener listener;
            private final List skuDetailsList;

            SkuMapTask(SkuDetailsListener listener, List skuDetailsList) {
                this.listener = listener;
                this.skuDetailsList = skuDetailsList;
            }

            @Override
            public Map<String, j> doInBackground(Void aVoid) {
                // A later item with the same d() value overwrites an earlier one.
                Map<String, j> skuDetailsMap = new HashMap<>();
                Iterator iterator = skuDetailsList.iterator();
                while (iterator.hasNext()) {
                    j skuDetails = (j) iterator.next();
                    skuDetailsMap.put(skuDetails.d(), skuDetails);
                }
                return skuDetailsMap;
            }

            @Override
            public void onPostExecute(Map<String, j> result) {
                listener.promise.setResult(result);
            }
        }

    }

    /**
     * Settles at once from purchasesByType while the cache is valid and forced is false. Otherwise
     * it queues queryPurchases behind any other pending tasks; refreshTask calls it with forced
     * true.
     */
    public Promise<Map<String, List<h>>> getPurchases(boolean forced) {
        final Promise promise = new Promise<Map<String, List<h>>>();
        if (isCacheValid() && !forced) {
            promise.setResult(purchasesByType);
            return promise;
        }
        postTask(new Runnable() {
            @Override
            public void run() {
                queryPurchases(promise);
            }
        });
        return promise;
    }

    /**
     * Appends with no duplicate check, so a purchase already listed is added again. Every add sets
     * cacheExpiry to now + 15 minutes and reschedules the refresh.
     */
    private void addPurchase(h purchase) {
        List<h> list = purchasesByType.get(purchase.f());
        if (null == list) {
            list = new ArrayList<h>();
            purchasesByType.put(purchase.f(), list);
        }
        list.add(purchase);
        cacheExpiry = System.currentTimeMillis() + 15 * 60_000L;
        scheduleRefresh();
    }

    /**
     * Forces a fresh query. A non-null result refills the cache, which schedules the next refresh,
     * so refreshes repeat about every 10 minutes while queries succeed.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            getPurchases(true);
        }
    };

    /**
     * A null map leaves the cache and its expiry untouched. An empty map clears every type and
     * still renews the expiry, so having no purchases is cached too.
     */
    private void cachePurchases(Map<String, List<h>> purchases) {
        if (null == purchases) {
            return;
        }
        purchasesByType.clear();
        if (purchases.size() > 0) {
            purchasesByType.putAll(purchases);
        }

        cacheExpiry = System.currentTimeMillis() + 15 * 60_000L;
        scheduleRefresh();
    }

    /**
     * Collects inapp purchases, then subs purchases if isSubscriptionsSupported is true. A nonzero
     * inapp code just leaves that type out. A nonzero subs code fails the promise and returns
     * null, which onPostExecute skips, so the cache keeps its old content.
     */
    private void queryPurchases(final Promise<Map<String, List<h>>> promise) {
        TaskExecutor.getInstance().executeTask(null,
                new BackgroundTask<Void, Map<String, List<h>>>() {
                    @Override
                    public Map<String, List<h>> doInBackground(Void aVoid) {
                        Map<String, List<h>> purchases = new HashMap<String, List<h>>();
                        h.a_2 billingResult = billingClient.b("inapp");
                        if (billingResult.c() == 0) {
                            final List<h> result = billingResult.b();
                            collectPurchases("inapp", result, purchases);
                        }

                        if (isSubscriptionsSupported()) {
                            billingResult = billingClient.b("subs");
                            int billingResponse = billingResult.c();
                            if (billingResponse == 0) {
                                final List<h> result = billingResult.b();
                                collectPurchases("subs", result, purchases);
                            } else {
                                promise.setException(new BillingException(billingResponse,
                                        billingResult.a().a()));
                                return null;
                            }
                        }
                        return purchases;
                    }

                    @Override
                    public void onPostExecute(Map<String, List<h>> result) {
                        // Null comes only from the subs-failure branch, where the promise already
                        // holds the exception.
                        if (null != result) {
                            cachePurchases(result);
                            promise.setResult(result);
                        }
                    }
                }
        );
    }

    /**
     * Checks the "subscriptions" string. Any nonzero code logs billingResult.a() and returns
     * false, and queryPurchases then leaves subs out.
     */
    private boolean isSubscriptionsSupported() {
        g billingResult = billingClient.a("subscriptions");
        if (billingResult.b() != 0) {
            Log.d(LOG_TAG, String.format("areSubscriptionsSupported() got an error response: "
                    + billingResult.a()));
            return false;
        }
        return billingResult.b() == 0;
    }

    /**
     * Groups by purchase.f() and creates the list before verification, so a key whose purchases
     * all fail PurchaseVerifier.verify still appears with an empty list.
     */
    private void collectPurchases(final String billingType, final List<h> purchasesList,
                                  final Map<String, List<h>> purchaseHistory) {
        Iterator iterator = purchasesList.iterator();
        while (iterator.hasNext()) {
            h purchase = (h) iterator.next();
            List<h> purchases = purchaseHistory.get(purchase.f());
            if (null == purchases) {
                purchases = new ArrayList<>();
                purchaseHistory.put(purchase.f(), purchases);
            }
            if (PurchaseVerifier.verify(publicKey, purchase.b(), purchase.e())) {
                purchases.add(purchase);
            }
        }
    }

    /**
     * Looks up the sku while a ProgressDialog shows; cancelling the dialog cancels skuPromise. The
     * lookup's own failure is toasted from the skuPromise callback, and whatever exception promise
     * ends with is toasted from onFailure.
     */
    public Promise<List<h>> launchPurchaseFlow(final Activity activity, final String sku,
                                               final String payload, final String accountId, final String oldSku) {

        final Promise<List<h>> promise = new Promise<>();
        final ProgressDialog progressDialog = new ProgressDialog();
        final Promise<j> skuPromise = querySkuDetail(sku);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                skuPromise.cancel(false);
            }
        });

        progressDialog.showIfPossible();

        skuPromise.onComplete(new Promise.Callback<j>() {
            @Override
            public void accept(Promise<j> result) {
                progressDialog.dismissSafely();
                if (result.hasException()) {
                    if (result.getException() instanceof BillingException) {
                        BillingException exception = (BillingException) result.getException();
                        // An empty message falls back to the code; for example, code 6 with no
                        // text shows "Query Failed: 6".
                        if (TextUtils.isEmpty(exception.getMessage())) {
                            ToastHelper.showMessage("Query Failed: " + exception.getCode());
                        } else {
                            ToastHelper.showMessage(exception.getMessage());
                        }
                    } else {
                        ToastHelper.showMessage(result.getException().getMessage());
                    }
                }
            }
        });

        // Same fallback as the lookup toast, but under the "Google Play Error: " prefix.
        promise.onFailure(new Promise.Callback<List<h>>() {
            @Override
            public void accept(Promise<List<h>> result) {
                if ((result.getException() instanceof BillingException)) {
                    BillingException exception = (BillingException) result.getException();
                    if (TextUtils.isEmpty(exception.getMessage())) {
                        ToastHelper.showMessage("Google Play Error: " + exception.getCode());
                    } else {
                        ToastHelper.showMessage(exception.getMessage());
                    }
                } else {
                    ToastHelper.showMessage(result.getException().getMessage());
                }
            }
        });

        // A null sku yields a Promise already failed with code 4; any other sku starts
        // launchSkuPurchaseFlow. The identity function given to pipeTo passes the purchase list
        // through unchanged.
        skuPromise.thenCompose(promise, new Promise.Function<Promise<List<h>>, j>() {
            @Override
            public Promise<List<h>> apply(j input) {
                if (input == null) {
                    Promise promise = new Promise<List<h>>();
                    promise.setException(new BillingException(4, "Sku is not found"));
                    return promise;
                }
                return launchSkuPurchaseFlow(activity, input, payload, accountId, oldSku);
            }
        }).pipeTo(promise, new Promise.Function<List<h>, List<h>>() {
            @Override
            public List<h> apply(List<h> input) {
                return input;
            }
        });
        return promise;
    }

    /**
     * Runs when the queue reaches it. On code 0 nothing settles here, code 1 cancels the promise,
     * and any other code fails it with a BillingException.
     */
    public Promise<List<h>> launchSkuPurchaseFlow(final Activity activity, final j sku, final String payload,
                                                  final String accountId, final String oldSku) {
        final Promise<List<h>> promise = new Promise<>();
        postTask(new Runnable() {
            @Override
            public void run() {
                f.a_2 billingFlowParamsBuilder = f.l();
                billingFlowParamsBuilder.a(sku);
                billingFlowParamsBuilder.a(accountId);
                // oldSku goes to builder.b only when accountId is non-null; a null accountId sends
                // null even if oldSku is set.
                if (accountId == null) {
                    billingFlowParamsBuilder.b(null);
                } else {
                    billingFlowParamsBuilder.b(oldSku);
                }
                f flowParams = billingFlowParamsBuilder.a();
                g billingResult = billingClient.a(activity, flowParams);

                int responseCode = billingResult.b();
                if (responseCode == 0) {
                    //结果在购买回调中处理
                    pendingCallback = promise;
                    pendingPayload = payload;
                } else if (1 == responseCode) {
                    promise.cancelInternal();
                } else {
                    promise.setException(new BillingException(responseCode, billingResult.a()));
                }
            }
        });

        return promise;
    }

    /**
     * When c() is 1 and g() is true, it settles true without sending a request.
     */
    public Promise<Boolean> acknowledgePurchase(final h purchase, final String payload) {
        final Promise<Boolean> promise = new Promise<>();
        if (purchase.c() == 1) {
            if (purchase.g()) {
                promise.setResult(true);
                return promise;
            }
        } else {
            //支付没有完成
            promise.setException(new BillingException(6, "Purchase State is invalid"));
        }
        // The request carries purchase.d() and payload. Code 0 settles true, and any other code
        // fails with that code and billingResult.a().
        postTask(new Runnable() {
            @Override
            public void run() {
                c.a.a.a.a_2.a_3 acknowledgePurchaseParamsBuilder = c.a.a.a.a_2.c();
                acknowledgePurchaseParamsBuilder.b(purchase.d());
                acknowledgePurchaseParamsBuilder.a(payload);
                c.a.a.a.a_2 acknowledgePurchaseParams
                        = acknowledgePurchaseParamsBuilder.a();

                billingClient.a(acknowledgePurchaseParams, new b_2() {
                    @Override
                    public void a(g billingResult) {
                        int billingResponseCode = billingResult.b();
                        if (billingResponseCode == 0) {
                            promise.setResult(true);
                        } else {
                            promise.setException(new BillingException(billingResponseCode, billingResult.a()));
                        }
                    }
                });
            }
        });

        return promise;
    }

    /**
     * Acknowledges each purchase on its own and only logs the outcome by purchase.a(). On success,
     * a TrackedPurchase is marked acknowledged.
     */
    private void acknowledgePurchases(List<h> purchases, String payload) {
        for (final h purchase : purchases) {
            acknowledgePurchase(purchase, payload).onComplete(new Promise.Callback<Boolean>() {
                @Override
                public void accept(Promise<Boolean> result) {
                    if (result.isSuccess()) {
                        if (purchase instanceof TrackedPurchase) {
                            ((TrackedPurchase) purchase).setAcknowledged(true);
                        }
                        Log.d(LOG_TAG, String.format("订单 %s 确认完成。", purchase.a()));
                    } else if (result.hasException()) {
                        if (result.getException() instanceof BillingException) {
                            int statusCode = ((BillingException) result.getException()).getCode();
                            Log.d(LOG_TAG, String.format("订单 %s 确认失败。code = %d", purchase.a(), statusCode));
                        } else {
                            Log.d(LOG_TAG, String.format("订单 %s 确认失败。err:%s", purchase.a(),
                                    result.getException().getMessage()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears pending first so the next connect isn't blocked. Code 0 drains the queue via
     * postTask(null). Code 3 posts the runner without reconnecting. Every other code, 0 included,
     * schedules connectBillingClient, which returns at once if billingClient.a() is true.
     */
    private void onSetupResponse(g billingResult) {
        pending = false;
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            postTask(null);
        }

        if (3 == responseCode) {
            enqueueTask(null, false);
        } else {
            scheduleConnect();
        }
    }

    /**
     * With code 0, each purchase passing PurchaseVerifier.verify is cached by addPurchase, and a
     * TrackedPurchase built from it goes into the result and into acknowledgement. A null list, or
     * a list with nothing verified, fails with code 6; code 1 cancels, and other codes fail with
     * that code. The pending fields are cleared on every path, so an update with no launched flow
     * only caches and acknowledges.
     */
    @Override
    public void a(g billingResult, List purchases) {
        int responseCode = billingResult.b();

        if (responseCode == 0) {
            Iterator iterator;

            if (purchases != null) {
                List<h> list = new ArrayList<>(purchases.size());
                iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    h purchase = (h) iterator.next();
                    if (PurchaseVerifier.verify(publicKey, purchase.b(), purchase.e())) {
                        // If building the TrackedPurchase throws, that purchase is left out of the
                        // result and of acknowledgement, but addPurchase still caches it.
                        try {
                            list.add(new TrackedPurchase(purchase, null));
                        } catch (Exception e) {
                        }
                        addPurchase(purchase);
                    }
                }
                if (list.size() > 0) {
                    acknowledgePurchases(list, pendingPayload);
                    if (null != pendingCallback) {
                        pendingCallback.setResult(list);
                    }
                } else {
                    if (null != pendingCallback) {
                        pendingCallback.setException(new BillingException(6, "not purchase data"));
                    }
                }
            } else {
                if (null != pendingCallback) {
                    pendingCallback.setException(new BillingException(6, "not purchase data"));
                }
            }
        } else if (1 == responseCode) {
            if (null != pendingCallback) {
                pendingCallback.cancelInternal();
            }
        } else {
            //处理错误
            if (null != pendingCallback) {
                pendingCallback.setException(new BillingException(responseCode, billingResult.a()));
            }
        }
        pendingPayload = null;
        pendingCallback = null;

    }
}
