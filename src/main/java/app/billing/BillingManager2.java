package app.billing;

import android.app.Activity;
import android.util.Log;

import app.task.Promise;

import c.a.a.a.h;

import com.gardaro.moco.app.MApplication;

import java.io.IOException;
import java.util.List;

/**
 * The app's billing front for its one product; BillingManager does the work.
 */
public class BillingManager2 {

    /**
     * The store's own public key can't be had: this is a freshly made RSA public key whose private
     * half was not kept, so no purchase verifies against it.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvVgAoG25+Y9OZiq9P27jbSHezPt6aLf6OqeMc3DYEfdNlQ+OJQLPIQ5kjpxjV+5+Z0Qc+k4+7bMgBVAXiltHRuDUV1JL2G3r0xFHB+5rPW/driiAUb1GKZ+WTnOojP8ilCs5MpAabbuuiBiSCmZQWsU75okuvfugGXPJ57PGrEVl6lhYS7H0AKAUYMPVi1Iy3mJ95i+RvN1cvhby54LXcuODK186460xrboSoihsysLkngW0y+k24qUhGgaD7l1Fu4GD1jKFQGSz1Z9DpSf8ybDzUuedD8rMP5IJnNfSFnYtETIz3TAyIj9tFNWNrc1bU8zekjeDpZaF0mIJ/SS4YQIDAQAB";

    public static BillingManager2 instance;

    public BillingManager billingManager;

    public static BillingManager2 getInstance() {
        if (instance == null) {
            synchronized (BillingManager2.class) {
                if (instance == null) {
                    instance = new BillingManager2();
                }
            }
        }
        return instance;
    }

    /**
     * If the key can't be read, the exception is only logged and billingManager stays null.
     */
    public BillingManager2() {
        try {
            billingManager = BillingManager.getInstance(MApplication.getInstance(), PUBLIC_KEY);
            billingManager.getPurchases(false);
        } catch (IOException e) {
            Log.e("billing", "The public key can't be read", e);
        }
    }

    // 是否拥有已验证的购买
    public boolean isSubscribed() {
        // The null check covers a failed construction: with no manager this answers false.
        return billingManager != null && billingManager.hasCachedPurchases();
    }

    /**
     * Precondition: the constructor must have built billingManager.
     */
    public Promise<List<h>> purchase(Activity activity, String sku) {
        return billingManager.launchPurchaseFlow(activity, sku, null, null, null);
    }
}
