/*
 * Tests BaseDialog, AlertDialogFragment, ProgressDialog and ToastHelper on a HelperActivity host.
 * The helpers build a BaseDialog from button texts, show it and run pending fragment transactions
 * so its view and buttons exist before any assertion, and read a button's background color. Tests
 * cover the button row and its colors, button and dismiss callbacks, showing and dismissing only
 * while the activity can take fragment changes, the alert's optional parts, progress cancel and
 * pause handling, and when a toast appears.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.business.helper.HelperActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppTestCase {

    /**
     * Button indexes the listener reported, in click order; the close button reports -1. JUnit
     * makes a new test object per test, so the list starts empty each time.
     */
    public final List<Integer> clicks = new ArrayList<>();

    public BaseDialog dialog(String... texts) {
        BaseDialog dialog = new BaseDialog(0, 0);
        dialog.buttonTexts = new ArrayList<>(Arrays.asList(texts));
        return dialog;
    }

    public static <T extends BaseDialog> T show(HelperActivity host, T dialog) {
        // showIfPossible must answer true here; executePendingTransactions then attaches the
        // fragment at once so getView and buttons are filled.
        assertTrue(dialog.showIfPossible());
        host.getSupportFragmentManager().executePendingTransactions();
        return dialog;
    }

    public static int color(Button button) {
        // Works only while the background is a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void buttonRowIsBuiltFromTexts_withBackgroundsByPosition() {
        HelperActivity host = start(HelperActivity.class);
        BaseDialog three = show(host, dialog("No", "Later", "Yes"));
        assertEquals(3, three.buttons.size());
        assertEquals("Later", three.buttons.get(1).getText().toString());
        // With three buttons, first, center and last each take their own color; a single button
        // takes the one color instead.
        assertEquals(host.getColor(R.color.dialog_button_first), color(three.buttons.get(0)));
        assertEquals(host.getColor(R.color.dialog_button_center), color(three.buttons.get(1)));
        assertEquals(host.getColor(R.color.dialog_button_last), color(three.buttons.get(2)));
        // The three-button row holds four views besides its buttons, while the one-button row
        // holds only the button.
        assertEquals(3, ((android.view.ViewGroup) three.getView().findViewById(R.id.com_moco_base_dialog_buttons)).getChildCount() - 4);
        three.dismiss();

        BaseDialog one = show(host, dialog("Continue"));
        assertEquals(1, one.buttons.size());
        assertEquals(host.getColor(R.color.dialog_button_one), color(one.buttons.get(0)));
        assertEquals(1, ((android.view.ViewGroup) one.getView().findViewById(R.id.com_moco_base_dialog_buttons)).getChildCount());
        one.dismiss();

        // Resource ids resolve to their strings, here OK and Close, in the order given.
        BaseDialog ids = show(host, (BaseDialog) new BaseDialog(0, 0).setButtonTextResIds(R.string.ok, R.string.close));
        assertEquals("OK", ids.buttons.get(0).getText().toString());
        assertEquals("Close", ids.buttons.get(1).getText().toString());
        ids.dismiss();

        BaseDialog emptyTexts = (BaseDialog) new BaseDialog(0, 0).setButtonTextResIds(R.string.ok);
        // Emptying buttonTexts after setButtonTextResIds still leaves an OK button, so the
        // resource ids fill the row when the text list is empty.
        emptyTexts.buttonTexts = new ArrayList<>();
        show(host, emptyTexts);
        assertEquals("OK", emptyTexts.buttons.get(0).getText().toString());
    }

    @Test
    public void closeReportsMinusOne_aListenerAnsweringTrueKeepsItOpen_andDismissListenersRun() {
        HelperActivity host = start(HelperActivity.class);
        // An array so the lambda can change its answer: true keeps the dialog open after button 1,
        // then false lets the close click dismiss it.
        final boolean[] keep = {true};
        final List<String> dismissed = new ArrayList<>();
        BaseDialog dialog = dialog("A", "B");
        dialog.showCloseButton = true;
        dialog.setOnButtonClickListener((d, index) -> {
            clicks.add(index);
            return keep[0];
        });
        dialog.addOnDismissListener(d -> dismissed.add("one"));
        dialog.addOnDismissListener(d -> dismissed.add("two"));
        show(host, dialog);
        dialog.buttons.get(1).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog.isAdded());
        keep[0] = false;
        // The close button reports -1; once it is removed, both dismiss listeners have run in the
        // order they were added.
        dialog.getView().findViewById(R.id.com_moco_base_dialog_button_close).performClick();
        settle(() -> !dialog.isAdded());
        assertEquals(Arrays.asList(1, -1), clicks);
        assertEquals(Arrays.asList("one", "two"), dismissed);
    }

    @Test
    public void showsOnlyOnTheTopActivityBeforeItsStateIsSaved_andDismissSafelyWaitsForResume() {
        ActivityController<HelperActivity> controller = Robolectric.buildActivity(HelperActivity.class).setup();
        HelperActivity host = controller.get();
        // After pause and saveInstanceState, showIfPossible refuses; after resume the same kind of
        // dialog shows.
        controller.pause().saveInstanceState(new Bundle());
        assertFalse(dialog("A").showIfPossible());
        controller.resume();
        BaseDialog dialog = show(host, dialog("A"));
        controller.pause();
        // While paused, dismissSafely leaves the dialog added even after queued work runs; it goes
        // only once the activity resumes.
        dialog.dismissSafely();
        settle(() -> true);
        assertTrue(dialog.isAdded());
        controller.resume();
        settle(() -> !dialog.isAdded());
    }

    @Test
    public void alertShowsWhatItHas_hidesWhatItLacks_andReportsItsButtons() {
        HelperActivity host = start(HelperActivity.class);
        AlertDialogFragment alert = new AlertDialogFragment().setTitle("Title").setMessage("Message");
        TextView custom = new TextView(host);
        // The custom view is placed inside the custom content container, not replacing it.
        alert.customContentView = custom;
        alert.buttonTexts = new ArrayList<>(Arrays.asList("OK", "Yes", "No", "Retry"));
        alert.buttonIds = new ArrayList<>(Arrays.asList(R.id.com_moco_alert_dialog_button_ok,
                R.id.com_moco_alert_dialog_button_yes, R.id.com_moco_alert_dialog_button_no,
                R.id.com_moco_alert_dialog_button_retry));
        alert.setOnButtonClickListener((d, index) -> clicks.add(index));
        show(host, alert);
        View root = alert.getView();
        assertEquals("Title", ((TextView) root.findViewById(R.id.alert_dialog_content_title)).getText().toString());
        assertEquals("Message", alert.messageView.getText().toString());
        assertEquals(custom.getParent(), root.findViewById(R.id.alert_dialog_custom_content));
        // Each click follows waitOutRepeatClick, so all four reach the listener: OK, Yes, No and
        // Retry report -2, -4, -3 and -5 in that order.
        for (Button button : alert.buttons) {
            waitOutRepeatClick();
            button.performClick();
        }
        assertEquals(Arrays.asList(-2, -4, -3, -5), clicks);

        // With no title, message or custom view, each of those areas is GONE.
        AlertDialogFragment empty = show(host, new AlertDialogFragment());
        assertEquals(View.GONE, empty.getView().findViewById(R.id.alert_dialog_content_title).getVisibility());
        assertEquals(View.GONE, empty.messageView.getVisibility());
        assertEquals(View.GONE, empty.getView().findViewById(R.id.alert_dialog_custom_content).getVisibility());
    }

    @Test
    public void progressShowsItsMessage_tellsItsCancelListener_andClosesOnPauseWhenAsked() {
        ActivityController<HelperActivity> controller = Robolectric.buildActivity(HelperActivity.class).setup();
        HelperActivity host = controller.get();
        final List<String> cancelled = new ArrayList<>();
        ProgressDialog progress = new ProgressDialog().setOnCancelListener(d -> cancelled.add("cancel"));
        progress.message = "Working";
        progress.dismissOnPause = true;
        assertTrue(progress.showIfPossible());
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Working", progress.messageView.getText().toString());
        // Cancelling the shown dialog reaches the listener given to setOnCancelListener.
        progress.getDialog().cancel();
        settle(() -> !cancelled.isEmpty());

        ProgressDialog closing = new ProgressDialog();
        closing.dismissOnPause = true;
        closing.showIfPossible();
        host.getSupportFragmentManager().executePendingTransactions();
        // With dismissOnPause set, pausing the activity removes the shown progress dialog.
        controller.pause();
        settle(() -> !closing.isAdded());
    }

    @Test
    public void toastShowsOnTheResumedTopActivity_noneWithout_andFromAWorkerOnTheMainThread() throws Exception {
        // No activity is running yet, so no toast is made.
        ToastHelper.showMessage("nobody");
        assertNull(ShadowToast.getLatestToast());

        ActivityController<HelperActivity> controller = Robolectric.buildActivity(HelperActivity.class).setup();
        ToastHelper.showResourceMessage(R.string.preview_05);
        assertEquals(controller.get().getString(R.string.preview_05), toastText());

        // A call from a worker thread still ends in a toast; its text reads "from worker" once
        // main-thread work has run.
        Thread worker = new Thread(() -> ToastHelper.showMessage("from worker"));
        worker.start();
        worker.join();
        assertNotNull(toastText());
        settle(() -> "from worker".equals(toastText()));

        // While paused a new message is dropped, so the latest toast still reads "from worker".
        controller.pause();
        ToastHelper.showMessage("paused");
        assertEquals("from worker", toastText());
    }
}
