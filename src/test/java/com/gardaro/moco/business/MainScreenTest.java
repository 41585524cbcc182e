/*
 * Tests the main screen: which screen each tile opens and with which "resource" extra, dropping of
 * a second tap within 800 ms, and the banner. It also covers the first-start guide, which leads to
 * a counting-down trial offer and is remembered as shown, and the exit offer shown on back. Taps
 * go through tap, which returns the intent of the screen a click started, or null if it started
 * none. Dialogs are found with the base class's fragment helper, and analytics are checked through
 * log lines.
 */
package com.gardaro.moco.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.dialog2.ExitDialog;
import app.dialog2.FreeTrialDialog;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.business.ringtone.RingtoneListActivity;
import com.gardaro.moco.business.video.VideoListActivity;
import com.gardaro.moco.business.wallpaper.WallpaperListActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestCase {

    public Intent tap(MainActivity main, int tile) {
        // getNextStartedActivity pops the most recent start, so each call sees only what this
        // click started.
        main.findViewById(tile).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tilesOpenTheirScreens_andTheBannerShows() {
        MainActivity main = start(MainActivity.class);
        // Each tap here hits a different tile, so the repeat-click window on a single view does
        // not drop them.
        assertEquals(RingtoneListActivity.class.getName(), tap(main, R.id.frameLayout3).getComponent().getClassName());
        assertEquals(VideoListActivity.class.getName(), tap(main, R.id.frameLayout2).getComponent().getClassName());
        Intent images = tap(main, R.id.frameLayout4);
        assertEquals(WallpaperListActivity.class.getName(), images.getComponent().getClassName());
        // Two tiles open the same wallpaper screen and differ only by the "resource" extra, 0 or
        // 1.
        assertEquals(0, images.getIntExtra("resource", -1));
        assertEquals(1, tap(main, R.id.frameLayout5).getIntExtra("resource", -1));

        // The banner is the ad container's first child.
        AdView banner = (AdView) ((FrameLayout) main.findViewById(R.id.activity_main_ad)).getChildAt(0);
        assertEquals("Ad", banner.getText().toString());
    }

    @Test
    public void secondTapWithin800msIsDropped() {
        MainActivity main = start(MainActivity.class);
        assertNotNull(tap(main, R.id.frameLayout4));
        // The same tile tapped again at once starts nothing, so tap returns null.
        assertNull(tap(main, R.id.frameLayout4));
    }

    @Test
    public void firstStartShowsTheGuide_whoseOfferCountsDownAndCloses_thenItIsNotShownAgain_andItsHandStopsWithItsScreen() {
        MainActivity main = start(MainActivity.class);
        GuideLayout guide = main.findViewById(R.id.guide_layout);
        settle(() -> guide.handImage.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide's spotlight is anchored to the ringtone tile.
        assertSame(main.findViewById(R.id.frameLayout3), guide.overlay.anchorView);

        guide.overlay.performClick();
        settle(() -> fragment(main, FreeTrialDialog.class) != null);
        FreeTrialDialog offer = fragment(main, FreeTrialDialog.class);
        // The countdown starts at 30:00; one second of looper time takes it to 29:59, so it runs
        // on the main looper's clock.
        settle(() -> "30".equals(offer.minutesView.getText().toString()));
        assertEquals("00", offer.secondsView.getText().toString());
        idleFor(1000);
        assertEquals("29", offer.minutesView.getText().toString());
        assertEquals("59", offer.secondsView.getText().toString());

        offer.getView().findViewById(R.id.close).performClick();
        settle(() -> fragment(main, FreeTrialDialog.class) == null);
        assertEquals(View.GONE, guide.getVisibility());
        // Closing the offer hides the guide and stores "showedGuide" as true, which keeps a later
        // main screen's guide GONE.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("showedGuide", false));

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        GuideLayout hidden = again.get().findViewById(R.id.guide_layout);
        assertEquals(View.GONE, hidden.getVisibility());
        // Robolectric ends an endless animator after one repeat: set going again, as on a device.
        hidden.handAnimator.start();
        again.pause().stop().destroy();
        // Pausing, stopping and destroying the screen must stop the hand animator.
        assertFalse(hidden.handAnimator.isStarted());
    }

    @Test
    public void freeTrialPurchaseIsAnsweredUnpaidAndTheOfferCloses() {
        MainActivity main = start(MainActivity.class);
        GuideLayout guide = main.findViewById(R.id.guide_layout);
        guide.overlay.performClick();
        settle(() -> fragment(main, FreeTrialDialog.class) != null);
        // The offer's purchase area logs the click. The offer then closes without logging a
        // purchase, and the guide is hidden.
        fragment(main, FreeTrialDialog.class).getView().findViewById(R.id.frameLayout).performClick();
        assertTrue(logged("guide_page_click"));
        settle(() -> fragment(main, FreeTrialDialog.class) == null);
        assertFalse(logged("guide_page_purchase"));
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void backShowsTheExitOffer_whoseDismissClosesMain_andItsSubscribeAnswersUnpaid() {
        MainActivity main = start(MainActivity.class);
        // Back does not finish the screen at once; it shows the exit offer and logs its view.
        main.onBackPressed();
        settle(() -> fragment(main, ExitDialog.class) != null);
        assertTrue(logged("exit_page_view"));
        assertFalse(main.isFinishing());
        TextView subscribe = fragment(main, ExitDialog.class).getView().findViewById(R.id.subscribe);
        // Subscribe logs its click, closes the offer and then finishes the main screen.
        subscribe.performClick();
        assertTrue(logged("exit_page_click"));
        settle(() -> fragment(main, ExitDialog.class) == null);
        assertTrue(main.isFinishing());
    }
}
