/*
 * Covers app start-up. It checks that the application sets up its singletons and posts a Message
 * with what = 1 on the default EventBus, and how the launcher routes: to the main screen and then
 * the offer on a fresh start, or only finishing while screens are alive, with at most one main
 * start for repeated product events. It also checks that a link's channel is saved to the default
 * preferences and that a failed session start is logged under its tag.
 */
package com.gardaro.moco.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.activity.ActivityStack;
import app.activity.Message;
import app.billing.BillingManager2;
import app.host.PrefsStore;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.app.MApplication;
import com.gardaro.moco.business.start.LauncherActivity;
import com.gardaro.moco.business.subscript.SubscriptActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestCase {

    /**
     * An EventBus subscriber that keeps the last Message it received; it stays null until one
     * arrives.
     */
    public static class AppEvents {
        public Message received;

        @Subscribe
        public void onEvent(Message message) {
            received = message;
        }
    }

    public Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the same intent a home-screen launcher would use, so the launcher screen sees a
        // real launch action.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void applicationStartsItsPartsAndPostsTheAppEvent() {
        final AppEvents events = new AppEvents();
        // The subscriber is registered before the looper runs, so a posted event cannot be missed.
        // Unregistering in finally keeps it off the default bus for later tests even if settle
        // times out.
        EventBus.getDefault().register(events);
        try {
            settle(() -> events.received != null);
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(1, events.received.what);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApplication);
        assertEquals("com.gardaro.moco", ActivityStack.getInstance().getPackageName());
        assertNotNull(PrefsStore.instance);
        assertNotNull(BillingManager2.instance.billingManager);
    }

    @Test
    public void freshLaunchOpensMainThenTheOfferAndFinishes() {
        // On a fresh launch, the launcher starts exactly two screens and finishes itself.
        LauncherActivity launcher = start(LauncherActivity.class, launcherIntent());
        assertTrue(launcher.isFinishing());
        // The most recent start comes first: the offer was started last, on top of the main screen.
        assertEquals(SubscriptActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void launchWhileScreensAreAliveOnlyFinishes_andAProductEventOpensMainOnce() {
        // With the main screen already alive, the launcher finishes without starting anything.
        start(MainActivity.class);
        LauncherActivity launcher = start(LauncherActivity.class, launcherIntent());
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // Two product events in a row must open the main screen only once. The loop drains every
        // start and counts only the main-screen ones.
        EventBus.getDefault().post(new PrefsStore.PrefsEntry());
        EventBus.getDefault().post(new PrefsStore.PrefsEntry());
        int mainStarts = 0;
        Intent next;
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                mainStarts++;
            }
        }
        assertEquals(1, mainStarts);
        launcher.onDestroy();
    }

    @Test
    public void linkChannelIsSaved_noChannelSavesNothing() {
        // The "~channel" query parameter's value is saved under "adChannel"; the save happens off
        // the main thread, hence settle.
        Intent intent = launcherIntent().setData(Uri.parse("moco://open?~channel=news"));
        start(LauncherActivity.class, intent);
        settle(() -> "news".equals(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("adChannel", null)));

        // Preferences are cleared and the activity stack is dropped, so the second launch behaves
        // like a first one. A link without that parameter must leave no "adChannel" key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ActivityStack.instance = null;
        start(LauncherActivity.class, launcherIntent().setData(Uri.parse("moco://open?other=1")));
        settle(() -> true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("adChannel"));
    }

    @Test
    public void sessionErrorIsLogged() {
        // With this static cleared, the launch is expected to log the message below under that
        // tag.
        d.a.b.b_2.instance = null;
        start(LauncherActivity.class, launcherIntent());
        settle(() -> !ShadowLog.getLogsForTag("BRANCH SDK init fail").isEmpty());
        assertEquals("The SDK was not started", ShadowLog.getLogsForTag("BRANCH SDK init fail").get(0).msg);
    }
}
