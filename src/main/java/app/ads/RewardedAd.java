/*
 * Shows a rewarded video and reports through Callback whether the user earned the reward. It uses
 * the Mobile Ads rewarded video instance first and falls back to Unity Ads after three consecutive
 * load failures. show() either displays a loaded ad or sets showWhenLoaded and shows a
 * ProgressDialog until a load or Unity ready event displays the ad. onRewarded records the reward,
 * and on close notifyClosed reports it. If the ad opened while the host was paused, that report is
 * deferred until onResume, so the host must forward onResume and onPause.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.gardaro.moco.app.MApplication;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import app.activity.ActivityStack;
import app.dialog.ProgressDialog;
import app.host.HostActivity;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class RewardedAd implements RewardedVideoAdListener {

    public String adUnitId;

    /**
     * Set by show() when nothing is loaded; the load and Unity ready handlers display an ad only
     * while it is true. It is cleared on a Unity finish or error and after a close.
     */
    public boolean showWhenLoaded;
    /**
     * Set by show() and cleared in notifyClosed; it gates the close callback, so a close without a
     * preceding show() reports nothing.
     */
    public boolean rewarded;
    public boolean resumed;
    public boolean opened;

    public ProgressDialog loadingDialog;

    /**
     * Reset by loadAd, so a reward from an earlier video is not counted for the next one.
     */
    public RewardItem rewardItem;

    /**
     * Consecutive Mobile Ads load failures, reset on a successful load; at 3 or more the Unity
     * fallback takes over.
     */
    public int failedLoadCount;

    public RewardedVideoAd rewardedVideoAd;

    public IUnityAdsListener unityListener;

    /**
     * Close handling queued by runWhenReady and drained in order by onResume.
     */
    public LinkedList<Runnable> pendingActions = new LinkedList<>();

    public Callback callback;

    public interface Callback {
        void onResult(boolean rewarded);
    }

    public RewardedAd() {
        this(AdConfig.getRewardedAdUnitId());
    }

    public RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;

        // The listener is kept in a field because AdConfig holds it only weakly; it stays alive as
        // long as this object does.
        unityListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String zoneId) {
                // The shared dispatcher delivers events for every placement, including the
                // interstitial one, so only the rewarded placement is handled.
                if (TextUtils.equals(zoneId, AdConfig.getUnityRewardedPlacement())) {
                    if (loadingDialog != null) {
                        loadingDialog.dismissSafely();
                    }

                    if (showWhenLoaded) {
                        UnityAds.show(ActivityStack.getInstance().getTopActivity(),
                                AdConfig.getUnityRewardedPlacement());
                    }
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String zoneId) {
                if (TextUtils.equals(zoneId, AdConfig.getUnityRewardedPlacement())) {
                    // An error reports a failure only while a show is pending, so a background
                    // load failure does not call the callback; the show is then no longer pending.
                    if (showWhenLoaded) {
                        showWhenLoaded = false;
                        if (loadingDialog != null) {
                            loadingDialog.dismissSafely();
                        }
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
            }

            @Override
            public void onUnityAdsStart(String zoneId) {

            }

            @Override
            public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState) {
                // Only a COMPLETED finish counts as rewarded; skipped or errored plays report
                // false. Unlike notifyClosed, this path does not check the rewarded flag.
                if (TextUtils.equals(zoneId, AdConfig.getUnityRewardedPlacement())) {
                    showWhenLoaded = false;

                    if (loadingDialog != null) {
                        loadingDialog.dismissSafely();
                    }

                    if (callback != null) {
                        callback.onResult(finishState == UnityAds.FinishState.COMPLETED);
                    }
                }
            }
        };

        AdConfig.addListener(unityListener);
        setupAd();
    }

    public void onResume(Context context) {
        this.resumed = true;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }

        Runnable action;
        // poll() returns null on an empty queue, which ends the loop.
        while ((action = pendingActions.poll()) != null) {
            action.run();
        }
    }

    public void onPause(Context context) {
        this.resumed = false;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    public void loadUnityAd() {
        UnityAds.load(AdConfig.getUnityRewardedPlacement());
    }

    public void show() {
        // Resets the per-show flags; rewarded = true arms the callback for the coming close.
        resumed = true;
        opened = false;
        rewarded = true;

        if (rewardedVideoAd == null) {
            // With no instance, setupAd creates it synchronously, so rewardedVideoAd is non-null
            // at the isLoaded check below.
            setupAd();
        } else {
            rewardedVideoAd.setRewardedVideoAdListener(this);
        }

        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            HostActivity.listenerRef = new SoftReference<RewardedAd>(RewardedAd.this);
        } else {
            showWhenLoaded = true;
            // Replaces any earlier dialog, so at most one loading dialog is tracked and dismissed
            // later.
            if (loadingDialog != null) {
                loadingDialog.dismissSafely();
            }

            loadingDialog = new ProgressDialog();
            loadingDialog.showIfPossible();

            // Below 3 failures a load is already under way, started by the constructor or the
            // failure handler. In fallback mode nothing reloads Mobile Ads on its own, so a new
            // show() retries here.
            if (failedLoadCount >= 3) {
                loadAd();
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final void loadAd() {
        rewardItem = null;
        rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
    }

    /**
     * The null branch creates the instance and starts a load synchronously. Otherwise the listener
     * is reattached at once, and the load check is posted to the main looper, running on a later
     * main-thread pass.
     */
    public void setupAd() {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(MApplication.getInstance());
            rewardedVideoAd.setRewardedVideoAdListener(this);
            if (!rewardedVideoAd.isLoaded()) {
                loadAd();
            }
        } else {
            rewardedVideoAd.setRewardedVideoAdListener(this);
            // get instance on main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (rewardedVideoAd == null) {
                        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(MApplication.getInstance());
                    }
                    rewardedVideoAd.setRewardedVideoAdListener(RewardedAd.this);
                    if (!rewardedVideoAd.isLoaded()) {
                        loadAd();
                    }
                }
            });
        }
    }

    public void runWhenReady(Runnable runnable) {
        // Defers only when an ad has opened and the host is not resumed. Example: the ad opens,
        // onPause sets resumed to false, and the close arrives, so the action is queued until
        // onResume; in any other state it runs immediately on the calling thread.
        if (opened && !resumed) {
            pendingActions.add(runnable);
        } else {
            runnable.run();
        }
    }


    @Override
    public void onRewardedVideoAdLoaded() {
        failedLoadCount = 0;
        // loadingDialog was created by the same show() that set showWhenLoaded.
        if (showWhenLoaded) {
            loadingDialog.dismissSafely();
            rewardedVideoAd.show();
            HostActivity.listenerRef = new SoftReference<RewardedAd>(RewardedAd.this);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        opened = true;
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewarded(RewardItem item) {
        rewardItem = item;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // The result is true only if onRewarded delivered an item since the last loadAd.
        notifyClosed(rewardItem != null);
    }


    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Example: the first and second failures (count 1 and 2) retry through setupAd. The third
        // switches to Unity: it loads the placement if it is not ready, or shows it at once if a
        // show is pending. A later Unity ready event shows it if a show is still pending.
        failedLoadCount++;
        if (failedLoadCount < 3) {
            setupAd();
        } else {
            if (!UnityAds.isReady(AdConfig.getUnityRewardedPlacement())) {
                loadUnityAd();
            } else {
                if (showWhenLoaded) {
                    UnityAds.show(ActivityStack.getInstance().getTopActivity(),
                            AdConfig.getUnityRewardedPlacement());
                }
            }
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    public final void notifyClosed(final boolean result) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissSafely();
                }

                // rewarded is cleared below, so a second close without a new show() does not
                // report again.
                if (callback != null && rewarded) {
                    callback.onResult(result);
                }

                // Preloads the next Mobile Ads video unless the fallback mode has been reached.
                if (failedLoadCount < 3) {
                    setupAd();
                }
                rewarded = false;
                showWhenLoaded = false;
            }
        });
    }
}
