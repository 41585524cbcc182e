/*
 * Holds the ad unit ids and Unity placement names as static fields and getters, and starts both ad
 * libraries. initUnityAds installs one dispatcher listener that forwards each of the four Unity
 * Ads events to every listener registered through addListener. The list holds listeners through
 * weak references, so registering does not keep them reachable. The dispatcher reads the list when
 * each event arrives, so listeners added after initialization still get later events.
 * initMobileAds runs the Mobile Ads initialization through TaskExecutor using the app id.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import app.task.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdConfig {
    public static String appId = "YOUR_ADMOB_APP_ID";
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID";
    public static String rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Shared registry read by the dispatcher; an entry whose referent has been collected stays in
     * the list and is skipped when events are dispatched.
     */
    public static List<WeakReference<IUnityAdsListener>> listeners = new ArrayList<>();

    /**
     * The last argument of UnityAds.initialize is the test-mode flag, passed as false here; the
     * anonymous listener is the only one given to Unity Ads and fans events out to the registry.
     */
    public static void initUnityAds(final Activity activity) {
        UnityAds.initialize(activity, getUnityGameId(), new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placeId) {
                System.out.println("onUnityAdsReady " + placeId);
                // Iterates over a copy, so a listener that registers another listener during
                // dispatch does not modify the list being iterated and cause a
                // ConcurrentModificationException.
                List<WeakReference<IUnityAdsListener>> list = new ArrayList<>(getListeners());
                for (WeakReference<IUnityAdsListener> ref : list) {
                    // get() returns null once the listener has been garbage collected, which is
                    // why each forward is guarded.
                    IUnityAdsListener listener = ref.get();
                    if (listener != null) {
                        listener.onUnityAdsReady(placeId);
                    }
                }
            }

            @Override
            public void onUnityAdsStart(String placeId) {
                List<WeakReference<IUnityAdsListener>> list = new ArrayList<>(getListeners());
                for (WeakReference<IUnityAdsListener> ref : list) {
                    IUnityAdsListener listener = ref.get();
                    if (listener != null) {
                        listener.onUnityAdsStart(placeId);
                    }
                }
            }

            @Override
            public void onUnityAdsFinish(String placeId, UnityAds.FinishState finishState) {
                List<WeakReference<IUnityAdsListener>> list = new ArrayList<>(getListeners());
                for (WeakReference<IUnityAdsListener> ref : list) {
                    IUnityAdsListener listener = ref.get();
                    if (listener != null) {
                        listener.onUnityAdsFinish(placeId, finishState);
                    }
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String placeId) {
                List<WeakReference<IUnityAdsListener>> list = new ArrayList<>(getListeners());
                for (WeakReference<IUnityAdsListener> ref : list) {
                    IUnityAdsListener listener = ref.get();
                    if (listener != null) {
                        listener.onUnityAdsError(unityAdsError, placeId);
                    }
                }
            }
        }, false);
    }

    /**
     * Null is ignored; adding the same listener twice creates two entries, so it then receives
     * every event twice.
     */
    public static void addListener(IUnityAdsListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static void initMobileAds(final Context context) {
        // The initialization is handed to TaskExecutor instead of running on the caller's thread;
        // the context is captured and used only when the task runs.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(context, AdConfig.getAppId());
            }
        });
    }

    public static String getAppId() {
        return appId;
    }

    public static String getInterstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    public static String getBannerAdUnitId() {
        return bannerAdUnitId;
    }

    public static String getNativeAdUnitId() {
        return nativeAdUnitId;
    }

    public static String getRewardedAdUnitId() {
        return rewardedAdUnitId;
    }

    /**
     * Returns the live list rather than a copy, so callers that change it change what the
     * dispatcher sees.
     */
    public static List<WeakReference<IUnityAdsListener>> getListeners() {
        return listeners;
    }

    public static String getUnityGameId() {
        return "YOUR_UNITY_GAME_ID";
    }

    public static String getUnityInterstitialPlacement() {
        // Placement ids are compared by exact string equality against the zone id of incoming
        // events, so they must match the ids configured for the game.
        return "Moco_inter";
    }

    public static String getUnityRewardedPlacement() {
        return "rewardedVideo";
    }
}
