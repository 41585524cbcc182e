/*
 * Robolectric tests for the app's screen layer: the activity stack and its start-by-name lookup,
 * the toolbar title, back icon and right button, status bar and keyboard-panel handling, the
 * repeat-click filter, the fragment navigator and the text display screen. Each test starts real
 * activities through helpers such as start, settle and waitOutRepeatClick, then drives them and
 * checks the visible state. Asynchronous loading is awaited with settle rather than fixed delays.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.host.BaseFragment;
import app.host.FragmentNavigator;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;
import com.gardaro.moco.business.common.TextDisplayActivity;
import com.gardaro.moco.business.helper.HelperActivity;
import com.gardaro.moco.business.subscript.SubscriptActivity;
import com.gardaro.moco.business.video.VideoListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ActivitiesTest extends AppTestCase {

    public static class PageA extends BaseFragment {
    }

    public static class PageB extends BaseFragment {
    }

    @Test
    public void stackTracksScreensInOrder_startsByShortName_andReportsAMissingOne() {
        HelperActivity first = start(HelperActivity.class);
        HelperActivity second = start(HelperActivity.class);
        // The stack keeps activities in start order, so the later screen is on top.
        assertSame(second, ActivityStack.getInstance().getTopActivity());
        assertEquals(2, ActivityStack.getInstance().getActivities().size());

        // A short name is resolved against the app package and given the Activity suffix, so this
        // one names VideoListActivity.
        assertTrue(ActivityStack.getInstance().startActivityByName(".business.video.VideoList"));
        // The start goes out from the top screen, which is why the second activity's shadow holds
        // the intent.
        assertEquals(VideoListActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // With manifest checking on, starting an undeclared activity fails, so the missing name
        // makes startActivityByName return false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(ActivityStack.getInstance().startActivityByName(".business.Missing"));

        MApplication.getInstance().exitApp(false);
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void titleComesFromTheIntent_andTheBackIconOnlyWithTwoScreens() {
        SubscriptActivity root = start(SubscriptActivity.class, new Intent().putExtra("acTitle", "Given"));
        assertEquals("Given", root.getTitle().toString());
        // The first screen on the stack gets no back arrow; one appears only once another screen
        // sits below it.
        assertNull(root.toolbar.getNavigationIcon());
        HelperActivity second = start(HelperActivity.class);
        assertNotNull(second.toolbar.getNavigationIcon());
    }

    @Test
    public void rightButtonShowsItsIconAndReachesTheScreen() {
        VideoListActivity screen = start(VideoListActivity.class);
        assertNotNull(screen.findRightButton().getIcon());
        // Resource id 0 clears the icon, and with no title either the button is hidden.
        screen.setRightButtonIconRes(0);
        assertFalse(screen.findRightButton().isVisible());
        // A text title alone is enough to show the button again once it is refreshed.
        screen.rightButtonTitle = "Help";
        screen.updateRightButton(screen.findRightButton());
        assertTrue(screen.findRightButton().isVisible());
        // Selecting the button runs this screen's action, which here starts HelperActivity.
        screen.onOptionsItemSelected(screen.findRightButton());
        assertEquals(HelperActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarHides_lightStatusBarGetsDarkIcons_andBackClosesTheKeyboardPanelFirst() {
        HelperActivity screen = start(HelperActivity.class);
        assertTrue(screen.toolbar.getLayoutParams().height > 0);
        screen.setToolbarVisible(false);
        // Hiding collapses the toolbar to zero height rather than removing it, and it also hides
        // the toolbar's shadow.
        assertEquals(0, screen.toolbar.getLayoutParams().height);
        assertEquals(View.GONE, screen.toolbarShadow.getVisibility());
        screen.setToolbarVisible(true);
        assertTrue(screen.toolbar.getLayoutParams().height > 0);

        screen.setStatusBarColor(Color.WHITE);
        // A light colour such as white sets the light-status-bar flag so the icons draw dark;
        // black clears the flag.
        assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        screen.setStatusBarColor(Color.BLACK);
        assertEquals(0, screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        screen.keyboardContainer.setVisibility(View.VISIBLE);
        screen.keyboardContainer.addView(new TextView(screen));
        // The first back press only closes the keyboard panel and removes its views; the second
        // one finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.keyboardContainer.getVisibility());
        assertEquals(0, screen.keyboardContainer.getChildCount());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void repeatClickFilterDropsASecondClickInTheWindow() {
        View view = new View(RuntimeEnvironment.getApplication());
        assertFalse(BaseActivity.isRepeatClick(view));
        // The same view clicked again inside the window counts as a repeat, but a zero window
        // never does.
        assertTrue(BaseActivity.isRepeatClick(view));
        assertFalse(BaseActivity.isRepeatClick(view, 0));
        waitOutRepeatClick();
        assertFalse(BaseActivity.isRepeatClick(view));
    }

    @Test
    public void navigatorAddsHidesAndRemovesFragments_andDefersWhileStateIsSaved() {
        ActivityController<HelperActivity> controller = Robolectric.buildActivity(HelperActivity.class).setup();
        FragmentNavigator navigator = controller.get().navigator;
        navigator.fragmentClasses = new HashMap<>();
        navigator.fragmentClasses.put("a", PageA.class);
        navigator.fragmentClasses.put("b", PageB.class);
        // An unregistered empty name yields code 1. A successful navigation yields 0, also when
        // the target is already current.
        assertEquals(1, navigator.switchTo("", false));
        assertEquals(0, navigator.navigateTo("a"));
        // Transactions are committed asynchronously, so they are flushed before the current
        // fragment is checked.
        navigator.fragmentManager.executePendingTransactions();
        BaseFragment a = navigator.currentFragment();
        assertTrue(a instanceof PageA);
        assertEquals(0, navigator.navigateTo("a"));

        navigator.navigateTo("b");
        navigator.fragmentManager.executePendingTransactions();
        // Navigating forward hides the previous page instead of removing it.
        assertTrue(a.isHidden());
        assertTrue(navigator.currentFragment() instanceof PageB);
        BaseFragment b = navigator.currentFragment();
        navigator.switchTo("a", true);
        navigator.fragmentManager.executePendingTransactions();
        // switchTo with true removes the page it leaves and shows the hidden one again.
        assertFalse(b.isAdded());
        assertSame(a, navigator.currentFragment());
        assertFalse(a.isHidden());

        controller.pause().saveInstanceState(new Bundle()).stop();
        // After the state is saved, a navigation returns 2 and is deferred; it runs once the host
        // resumes.
        assertEquals(2, navigator.navigateTo("b"));
        assertSame(a, navigator.currentFragment());
        controller.restart().resume();
        navigator.fragmentManager.executePendingTransactions();
        assertTrue(navigator.currentFragment() instanceof PageB);
    }

    @Test
    public void textScreenShowsContentUnderItsToolbarTitle_orReadsItsFileLineByLine() throws Exception {
        TextDisplayActivity content = start(TextDisplayActivity.class, new Intent().putExtra("content", "Hello").putExtra("title", "Notes"));
        assertEquals("Hello", content.contentView.getText().toString());
        assertEquals("Notes", content.getTitle().toString());
        TextView toolbarTitle = content.toolbar.findViewById(R.id.tool_bar_title);
        assertEquals("Notes", toolbarTitle.getText().toString());
        assertEquals(View.VISIBLE, toolbarTitle.getVisibility());

        TextDisplayActivity asset = start(TextDisplayActivity.class,
                new Intent().putExtra("filePath", "file:///android_asset/video.json"));
        // Without a title extra, the screen falls back to the app name.
        assertEquals(asset.getString(R.string.app_name), asset.getTitle().toString());
        // File content is read asynchronously, so the test waits for text to appear.
        settle(() -> asset.contentView.getText().length() > 0);
        assertTrue(asset.contentView.getText().toString().startsWith("[\n  {\"id\": \"1\""));

        File file = File.createTempFile("text", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("first\nsecond\n".getBytes("UTF-8"));
        }
        TextDisplayActivity plain = start(TextDisplayActivity.class, new Intent().putExtra("filePath", file.getPath()));
        // Each line read is written back with a newline, so two lines reproduce exactly the file's
        // text.
        settle(() -> "first\nsecond\n".equals(plain.contentView.getText().toString()));
    }
}
