/*
 * Base class for the app's tests, with shared helpers for driving the main looper (settle,
 * idleFor), waiting in real time, laying a view out at a fixed size, starting activities, reading
 * the latest toast's text, searching the log and finding an added fragment. After each test,
 * resetSingletons sets the app's static instances and registries back so that the next test's code
 * builds its own. settle and waitOutRepeatClick spend wall-clock time, because they wait on work
 * or clocks that the looper's scheduler does not control.
 */
package com.gardaro.moco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.ActivityStack;
import app.ads.AdConfig;
import app.ads.AdManager;
import app.billing.BillingManager;
import app.billing.BillingManager2;
import app.config.RemoteConfig;
import app.dialog.ToastHelper;
import app.host.HostActivity;
import app.host.PrefsStore;
import app.ringtone.RingtonePlayer;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: Robolectric is the host, and the app's singletons start afresh in
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void resetSingletons() throws Exception {
        // release is called before the reference is dropped, since nothing could reach the old
        // player afterwards.
        if (RingtonePlayer.instance != null) {
            RingtonePlayer.instance.release();
        }
        RingtonePlayer.instance = null;
        ActivityStack.instance = null;
        BillingManager2.instance = null;
        // This field is set through reflection, because it is not reachable by a plain assignment
        // from here.
        Field billing = BillingManager.class.getDeclaredField("instance");
        billing.setAccessible(true);
        billing.set(null, null);
        c.a.a.a.c_2.reset();
        AdManager.instance = null;
        // The listener list is cleared in place rather than replaced.
        AdConfig.listeners.clear();
        RewardedVideoAd.failLoadsWith(0);
        RemoteConfig.downloadEnabled = null;
        ToastHelper.instance = null;
        PrefsStore.instance = null;
        HostActivity.listenerRef = null;
        d.a.b.b_2.instance = null;
        Logger.clearLogAdapters();
        Glide.tearDown();
    }

    /** Runs the main looper, letting the task pool's work come back, until done holds. */
    public static void settle(BooleanSupplier done) {
        // The deadline is 10 s of real time. The condition is checked after each idle, so a
        // condition that is already true returns after one pass; settle(() -> true) is used this
        // way just to run the looper once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The 5 ms pause gives pool threads time to post their results to the main looper
            // before the next idle.
            sleep(5);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is turned into an assertion failure, so callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }

    /** Measures and lays the view out at the default display's size, 320x470. */
    public static void layOut(View view) {
        // EXACTLY specs force this size whatever the view's own layout params ask for, and the
        // view is placed at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 470);
    }

    /** Waits out the 800 ms in which a second click on a view is dropped (it reads the real clock). */
    public static void waitOutRepeatClick() {
        // 810 ms is 10 ms past the 800 ms window, so the next click lands just outside it.
        sleep(810);
    }

    /** Lets the main looper's clock run on. */
    public static void idleFor(long millis) {
        // Advances the looper's scheduled clock and runs every task due within that span, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    public static <T extends Activity> T start(Class<T> type) {
        // setup takes the activity through create, start, post-create, resume and visible, so it
        // returns a resumed, laid-out screen.
        return Robolectric.buildActivity(type).setup().get();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise reads the text view with the id
        // toast_tips inside the toast's custom view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tips)).getText().toString();
    }

    public static boolean logged(String text) {
        // Matches a substring against every log entry under any tag; entries with a null message
        // are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The shown fragment of that type, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // isAdded skips fragments the manager still lists but which are no longer attached, so
            // a dismissed dialog counts as gone.
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }
}
