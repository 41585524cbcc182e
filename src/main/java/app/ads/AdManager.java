/*
 * Loads and shows the Unity interstitial placement through one shared instance. The constructor
 * registers a Unity listener with AdConfig. loadAd either answers at once or parks its callback in
 * pendingListener. The listener's ready or error event for the interstitial placement then hands
 * that callback true or false through notifyResult. showAd plays the ad on the top activity and
 * reports nothing back.
 */
package app.ads;

import android.text.TextUtils;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import app.activity.ActivityStack;

/**
 * Interstitial ads on Unity's interstitial placement.
 */
public class AdManager {

    public static AdManager instance;

    public AdListener pendingListener;

    /**
     * AdConfig holds the listener only weakly; this field keeps it reachable.
     */
    public IUnityAdsListener unityListener;

    public interface AdListener {
        void onResult(boolean success);
    }

    public static AdManager getInstance() {
        // Checked again under the class lock so that two threads that both see null build only one
        // manager.
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public AdManager() {
        unityListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                // Events for other placements are ignored, so only the interstitial settles a
                // parked load.
                if (TextUtils.equals(placementId, AdConfig.getUnityInterstitialPlacement())) {
                    notifyResult(true);
                }
            }

            @Override
            public void onUnityAdsStart(String placementId) {
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String placementId) {
                if (TextUtils.equals(placementId, AdConfig.getUnityInterstitialPlacement())) {
                    notifyResult(false);
                }
            }
        };
        AdConfig.addListener(unityListener);
    }

    public final void notifyResult(boolean success) {
        // The field is cleared before the call, so each parked callback is answered at most once.
        // A load started from inside the callback keeps its own listener.
        AdListener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            listener.onResult(success);
        }
    }

    /**
     * An ad that is already ready answers at once.
     */
    public void loadAd(AdListener listener) {
        if (UnityAds.isReady(AdConfig.getUnityInterstitialPlacement())) {
            listener.onResult(true);
            return;
        }
        // Only the latest caller waits: a second load before an answer replaces the parked
        // listener.
        pendingListener = listener;
        UnityAds.load(AdConfig.getUnityInterstitialPlacement());
    }

    /**
     * Shows the ad on the top activity only when it is ready.
     */
    public void showAd() {
        // When the placement is not ready, this does nothing and starts no load.
        if (UnityAds.isReady(AdConfig.getUnityInterstitialPlacement())) {
            UnityAds.show(ActivityStack.getInstance().getTopActivity(), AdConfig.getUnityInterstitialPlacement());
        }
    }
}
