/*
 * Robolectric tests for the ad layer built on the Google rewarded-video and Unity Ads classes.
 * They cover the unlock dialog's countdown and buttons, RewardedAd results and its progress dialog
 * while loading, and the Unity fallback after failed loads. They also cover results held while the
 * host is paused, AdConfig's fan-out of Unity events and AdManager's interstitial flow. Tests
 * record what arrives in lists, wait on them with settle, and then idle to show that nothing more
 * comes.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.dialog.ProgressDialog;
import app.dialog2.AdUnlockDialog;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.business.helper.HelperActivity;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends AppTestCase {

    /** Records the Unity events it is handed, as "kind:placement". */
    public static class Events implements IUnityAdsListener {
        public final List<String> events = new ArrayList<>();

        public void onUnityAdsReady(String placementId) {
            events.add("ready:" + placementId);
        }

        public void onUnityAdsStart(String placementId) {
            events.add("start:" + placementId);
        }

        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            events.add("finish:" + placementId + ":" + finishState);
        }

        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            events.add("error:" + message);
        }
    }

    /**
     * Every RewardedAd callback appends here, so the list's size counts results and its order
     * gives their sequence. JUnit gives each test a fresh instance, and so a fresh list.
     */
    public final List<Boolean> results = new ArrayList<>();

    public RewardedAd rewardedAd() {
        RewardedAd ad = new RewardedAd();
        ad.setCallback(result -> results.add(result));
        return ad;
    }

    public static AdUnlockDialog showUnlockDialog() {
        AdUnlockDialog dialog = new AdUnlockDialog();
        dialog.showIfPossible();
        // Waits until the dialog's view exists and its rewarded ad has loaded, so each test starts
        // from a ready dialog.
        settle(() -> dialog.getView() != null && dialog.rewardedAd.rewardedVideoAd.isLoaded());
        return dialog;
    }

    @Test
    public void unlockDialogCountsDownThenShowsTheAd_andKeepsItsResult() {
        HelperActivity host = start(HelperActivity.class);
        AdUnlockDialog dialog = showUnlockDialog();
        TextView countDown = dialog.getView().findViewById(R.id.count_down);
        // The countdown starts at 3 seconds and drops by one per second of idle time. When it runs
        // out, the ad is shown and the dialog dismisses itself.
        assertEquals("3 s", countDown.getText().toString());
        idleFor(1000);
        assertEquals("2 s", countDown.getText().toString());
        idleFor(1000);
        assertEquals("1 s", countDown.getText().toString());
        idleFor(1000);
        settle(() -> fragment(host, AdUnlockDialog.class) == null);
        assertTrue(dialog.rewarded);
    }

    @Test
    public void watchShowsTheAdAtOnce_closeLetsNoAdFollow() {
        HelperActivity host = start(HelperActivity.class);
        AdUnlockDialog watched = showUnlockDialog();
        watched.getView().findViewById(R.id.dialog_ad_unlock_start_watching).performClick();
        settle(() -> fragment(host, AdUnlockDialog.class) == null);
        assertTrue(watched.rewarded);

        AdUnlockDialog closed = showUnlockDialog();
        closed.getView().findViewById(R.id.close).performClick();
        settle(() -> fragment(host, AdUnlockDialog.class) == null);
        // Idling past the whole three-second countdown shows that closing also cancelled it: no ad
        // opened and no reward was given.
        idleFor(4000);
        assertFalse(closed.rewardedAd.opened);
        assertFalse(closed.rewarded);
    }

    @Test
    public void loadedAdReportsTrueWhenRewarded_falseWhenClosedWithoutReward() {
        start(HelperActivity.class);
        RewardedAd ad = rewardedAd();
        settle(() -> ad.rewardedVideoAd.isLoaded());
        // Played to its end, the ad reports true.
        ad.show();
        settle(() -> results.size() == 1);
        assertEquals(Boolean.TRUE, results.get(0));

        settle(() -> ad.rewardedVideoAd.isLoaded());
        ad.show();
        // Opening and closing the ad by hand before any reward reports false.
        ad.onRewardedVideoAdOpened();
        ad.onRewardedVideoAdClosed();
        settle(() -> results.size() == 2);
        assertEquals(Boolean.FALSE, results.get(1));
        // The extra idle time checks that the close is reported only once.
        idleFor(100);
        assertEquals(2, results.size());
    }

    @Test
    public void showWhileLoadingWaitsBehindAProgressDialog() {
        HelperActivity host = start(HelperActivity.class);
        RewardedAd ad = rewardedAd();
        ad.show();
        // Showing before the ad has loaded puts up a progress dialog; the pending transaction is
        // flushed so the dialog can be found.
        host.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(fragment(host, ProgressDialog.class));
        settle(() -> results.size() == 1);
        assertEquals(Boolean.TRUE, results.get(0));
        // Once the ad loads and reports, the progress dialog is gone.
        assertNull(fragment(host, ProgressDialog.class));
    }

    @Test
    public void afterThreeFailedLoadsUnityShowsTheAd_andAUnityErrorWhileAShowWaitsReportsFalseWithNoLaterShow() {
        HelperActivity host = start(HelperActivity.class);
        AdConfig.initUnityAds(host);
        // The rewarded ad fails three loads in a row, after which the Unity rewarded placement
        // plays instead.
        RewardedVideoAd.failLoadsWith(3);
        Events events = new Events();
        AdConfig.addListener(events);
        RewardedAd ad = rewardedAd();
        ad.show();
        settle(() -> results.size() == 1);
        assertEquals(3, ad.failedLoadCount);
        assertEquals(Boolean.TRUE, results.get(0));
        assertTrue(events.events.contains("finish:rewardedVideo:COMPLETED"));

        ad.show();
        // A direct show of the placement while it is not ready raises a Unity error, which the
        // waiting show reports as false. After the placement is ready again, no further result
        // arrives.
        UnityAds.show(host, AdConfig.getUnityRewardedPlacement());
        settle(() -> UnityAds.isReady(AdConfig.getUnityRewardedPlacement()));
        idleFor(100);
        assertEquals("[true, false]", results.toString());
    }

    @Test
    public void resultWhileTheHostIsPausedRunsWhenItResumes() {
        ActivityController<HelperActivity> host = Robolectric.buildActivity(HelperActivity.class).setup();
        RewardedAd ad = rewardedAd();
        settle(() -> ad.rewardedVideoAd.isLoaded());
        ad.show();
        // The ad opens while the host is paused, so its result is held and delivered only on
        // resume.
        host.pause();
        settle(() -> ad.opened);
        idleFor(100);
        assertTrue(results.isEmpty());
        host.resume();
        assertEquals(1, results.size());
        assertEquals(Boolean.TRUE, results.get(0));
    }

    @Test
    public void adConfigHandsEachUnityEventToEveryListener() {
        HelperActivity host = start(HelperActivity.class);
        AdConfig.initUnityAds(host);
        Events first = new Events();
        Events second = new Events();
        AdConfig.addListener(first);
        AdConfig.addListener(second);
        // The first show of the loaded placement plays to completion; the second finds it no
        // longer ready and yields an error event.
        UnityAds.load("p1");
        settle(() -> UnityAds.isReady("p1"));
        UnityAds.show(host, "p1");
        UnityAds.show(host, "p1");
        settle(() -> second.events.size() == 4);
        // Both listeners receive the same events in the same order.
        assertEquals(first.events, second.events);
        assertEquals("[ready:p1, start:p1, finish:p1:COMPLETED, error:p1]", second.events.toString());
    }

    @Test
    public void adManagerLoadsTheInterstitial_reportsItsError_andShowsIt() {
        HelperActivity host = start(HelperActivity.class);
        AdConfig.initUnityAds(host);
        String placement = AdConfig.getUnityInterstitialPlacement();
        settle(() -> UnityAds.isReady(placement));
        Events events = new Events();
        AdConfig.addListener(events);

        // showAd plays the ready interstitial, after which the placement is no longer ready.
        AdManager.getInstance().showAd();
        settle(() -> events.events.contains("start:" + placement));
        assertFalse(UnityAds.isReady(placement));

        // Showing the unready placement raises an error that arrives after the load below has
        // parked its callback, so that load reports false.
        UnityAds.show(host, placement);
        AdManager.getInstance().loadAd(results::add);
        settle(() -> results.size() == 1);
        assertEquals(Boolean.FALSE, results.get(0));
        settle(() -> UnityAds.isReady(placement));
        // With the placement ready again, loadAd answers true synchronously.
        AdManager.getInstance().loadAd(results::add);
        assertEquals(Boolean.TRUE, results.get(1));

        AdManager.getInstance().showAd();
        // Right after a show the placement is not ready, so this load is parked and answered true
        // only when the ready event arrives.
        AdManager.getInstance().loadAd(results::add);
        assertEquals(2, results.size());
        settle(() -> results.size() == 3);
        assertEquals(Boolean.TRUE, results.get(2));
        assertNotNull(events);
    }
}
