package lib.app.common.service;

import android.content.Context;

import app.ads.AdManager;

/**
 * Start-up work of the main process only.
 */
public class MainProcessInitializer {

    public static void init(Context context) {
        // The first interstitial load, so that an ad is ready when a screen shows one.
        AdManager.getInstance().loadAd(new AdManager.AdListener() {
            // The result is ignored, but the listener must not be null: loadAd calls it directly
            // when an ad is ready.
            @Override
            public void onResult(boolean success) {
            }
        });
    }
}
