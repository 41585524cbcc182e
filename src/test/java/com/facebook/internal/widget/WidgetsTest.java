/*
 * Exercises the app's own widgets under Robolectric. It covers the toolbar's title, subtitle and
 * navigation-menu rules, and the root layout's status-bar colour and keyboard reporting from
 * window insets. It also checks the round image's corner and circle clipping by reading drawn
 * pixels, the guide's spotlight and hand placement, and the permission helper's grant, request and
 * rationale paths. Each test starts a screen through the base class's start, drives the looper
 * with settle or idleFor, and reads widget fields directly. The two static helpers, roundImage and
 * draw, build a sized view and render it to a bitmap for pixel checks.
 */
package com.facebook.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ListView;

import app.util.PermissionHelper;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.business.GuideLayout;
import com.gardaro.moco.business.MainActivity;
import com.gardaro.moco.business.helper.HelperActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics makes drawing into a Bitmap produce real pixels, which the pixel assertions in
 * the round-image test depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest extends AppTestCase {

    @Test
    public void toolbarHidesEmptyTitles_andItsNavigationTitleWhileAnIconShows() {
        // Each visibility rule is checked both ways: an empty subtitle is GONE and a non-empty one
        // is VISIBLE, and an empty title is GONE.
        HelperActivity screen = start(HelperActivity.class);
        Toolbar toolbar = screen.getCompatToolbar();
        toolbar.setSubtitle("");
        assertEquals(View.GONE, toolbar.subtitleView.getVisibility());
        toolbar.setSubtitle("Sub");
        assertEquals(View.VISIBLE, toolbar.subtitleView.getVisibility());
        toolbar.setTitle("");
        assertEquals(View.GONE, toolbar.titleView.getVisibility());

        // The icon is cleared first so that the navigation title is the one that shows; setting an
        // icon afterwards hides that title again.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationTitle("Back");
        assertEquals(View.VISIBLE, toolbar.navigationTitleView.getVisibility());
        toolbar.setNavigationIcon(new ColorDrawable(Color.RED));
        assertEquals(View.GONE, toolbar.navigationTitleView.getVisibility());
    }

    @Test
    public void toolbarNavigationMenuShowsTheSelection_listsItsItems_andAPickSelectsAndTells() {
        HelperActivity screen = start(HelperActivity.class);
        Toolbar toolbar = screen.getCompatToolbar();
        toolbar.setTitle("Plain");
        final List<Integer> picked = new ArrayList<>();
        // Setting a menu replaces the shown title ("Plain") with the first item ("Songs"), so item
        // 0 is selected at the start.
        toolbar.setNavigationMenu(Arrays.<CharSequence>asList("Songs", "Alarms"));
        toolbar.setNavigationMenuItemClickListener((parent, view, position, id) -> picked.add(position));
        assertEquals("Songs", toolbar.titleView.getText().toString());

        // A click on the title container opens the popup, whose list holds the two menu items.
        toolbar.titleContainer.performClick();
        assertTrue(toolbar.isPopupShowing());
        ListView list = toolbar.popupWindow.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Picking position 1 must do four things: tell the listener (picked = [1]), move the
        // selection to 1, show "Alarms" as the title, and close the popup.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Arrays.asList(1), picked);
        assertEquals(1, toolbar.getSelectedNavigationMenuItem());
        assertEquals("Alarms", toolbar.titleView.getText().toString());
        assertFalse(toolbar.isPopupShowing());

        // Clearing the menu brings back the plain title and sets the selection to -1.
        toolbar.setNavigationMenu(null);
        assertEquals("Plain", toolbar.titleView.getText().toString());
        assertEquals(-1, toolbar.getSelectedNavigationMenuItem());
    }

    @Test
    public void toolbarMadeWithoutATitle_drawsAndTakesAMenu_andOneFromXmlShowsItsSubtitle() {
        HelperActivity screen = start(HelperActivity.class);
        // This toolbar is built in code and given no title, then laid out at 320x470 and drawn;
        // the check is only that neither step throws.
        Toolbar drawn = new Toolbar(screen);
        drawn.setBackgroundColor(Color.BLUE);
        layOut(drawn);
        draw(drawn);

        Toolbar menu = new Toolbar(screen);
        menu.setNavigationMenu(Arrays.<CharSequence>asList("Songs", "Alarms"));
        assertEquals("Songs", menu.titleView.getText().toString());
        // A toolbar built in code still anchors its popup to the title view, so the menu opens
        // under the title.
        assertEquals(menu.titleView, menu.popupWindow.getAnchorView());

        // The attribute set stands in for inflation from XML; the subtitle attribute alone is
        // enough to fill and show the subtitle view.
        Toolbar fromXml = new Toolbar(screen, Robolectric.buildAttributeSet().addAttribute(R.attr.subtitle, "Sub").build());
        assertEquals("Sub", fromXml.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, fromXml.subtitleView.getVisibility());
    }

    @Test
    public void rootLayoutPaintsTheStatusBarColour_andReportsTheKeyboardToTheScreen() {
        HelperActivity screen = start(HelperActivity.class);
        StatusBarCoordinatorLayout root = (StatusBarCoordinatorLayout) screen.rootView;
        // The colour is set through the screen and read back from the root layout, so the screen
        // must pass it on to its root.
        screen.setStatusBarColor(Color.MAGENTA);
        assertEquals(Color.MAGENTA, root.getStatusBarColor());

        // A bottom system-window inset of 300 px counts as the keyboard. The screen's flag and
        // height are read only after the layout pass that follows the insets.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 300)).build());
        layOut(root);
        assertTrue(screen.keyboardShown);
        assertEquals(300, screen.keyboardHeight);
        // An inset of 0 must clear the flag again.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 0)).build());
        layOut(root);
        assertFalse(screen.keyboardShown);

        // This layout never receives insets. With fitsSystemWindows on, it must still measure, lay
        // out and draw without failing.
        StatusBarCoordinatorLayout noInsetsYet = new StatusBarCoordinatorLayout(screen);
        noInsetsYet.setFitsSystemWindows(true);
        layOut(noInsetsYet);
        draw(noInsetsYet);
    }

    /**
     * Builds a RoundImageView from attributes: the circle flag, a 20 px corner radius, the given
     * border width and an opaque blue border. It is filled with green and then measured and laid
     * out at exactly 100x100, so that draw has a size.
     */
    public static RoundImageView roundImage(HelperActivity screen, boolean circle, int borderWidth) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.riCircle, String.valueOf(circle))
                .addAttribute(R.attr.riRoundRadius, "20px")
                .addAttribute(R.attr.riBorderWidth, borderWidth + "px")
                .addAttribute(R.attr.riBorderColor, "#FF0000FF").build();
        RoundImageView image = new RoundImageView(screen, attrs);
        image.setImageDrawable(new ColorDrawable(Color.GREEN));
        image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 100, 100);
        return image;
    }

    public static Bitmap draw(View view) {
        // The view must already be laid out, because createBitmap rejects a width or height of
        // zero; the bitmap is as big as the view's current bounds.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundImageClipsItsCornersOrToACircle_andDrawsItsBorder() {
        HelperActivity screen = start(HelperActivity.class);
        // The border width is 0, so only clipping shows. Pixel (1,1) falls inside the 20 px corner
        // cut-out and is fully transparent, while the centre and (25,2), past the corner's curve
        // along the top edge, stay green.
        Bitmap rounded = draw(roundImage(screen, false, 0));
        assertEquals(0, Color.alpha(rounded.getPixel(1, 1)));
        assertEquals(Color.GREEN, rounded.getPixel(50, 50));
        assertEquals(Color.GREEN, rounded.getPixel(25, 2));

        // As a circle of diameter 100 with a 4 px border: (3,3) is outside the circle and
        // transparent, (50,1) lies within the 4 px ring at the top and is blue, and the centre is
        // green.
        Bitmap circle = draw(roundImage(screen, true, 4));
        assertEquals(0, Color.alpha(circle.getPixel(3, 3)));
        assertEquals(Color.GREEN, circle.getPixel(50, 50));
        assertEquals(Color.BLUE, circle.getPixel(50, 1));
    }

    @Test
    public void guideCutsItsSpotlightOverTheTarget_andPutsTheHandAtItsCorner() {
        MainActivity main = start(MainActivity.class);
        GuideLayout guide = main.findViewById(R.id.guide_layout);
        View target = main.findViewById(R.id.frameLayout3);
        // The hand becomes visible only after the guide is set up. The extra 100 ms of looper time
        // lets delayed main-thread work run before any positions are read.
        settle(() -> guide.handImage.getVisibility() == View.VISIBLE);
        idleFor(100);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        RectF hole = new RectF();
        guide.overlay.clipPath.computeBounds(hole, true);
        // The spotlight's clip path must cover exactly the target's rectangle in window
        // coordinates.
        assertEquals(new RectF(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight()), hole);
        GuideLayout.LayoutParams hand = (GuideLayout.LayoutParams) guide.handImage.getLayoutParams();
        // The hand's margins put its top-left corner at the target's bottom-right corner. For a
        // target at (10,50) that is 100x80, the margins are 110 and 130.
        assertEquals(at[0] + target.getWidth(), hand.leftMargin);
        assertEquals(at[1] + target.getHeight(), hand.topMargin);
    }

    @Test
    public void permissionsGrantedArePosted_deniedAreRequestedWithCode99_andTheirResultsReachTheirCallback() {
        HelperActivity screen = start(HelperActivity.class);
        final List<String> results = new ArrayList<>();
        PermissionHelper.PermissionCallback callback = (permissions, grants) -> results.add(permissions[0] + "=" + grants[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // INTERNET is already granted, so requestPermissions returns true. The callback is not
        // called at once but posted, so settle is needed before it arrives with
        // PERMISSION_GRANTED.
        assertTrue(PermissionHelper.requestPermissions(new String[]{Manifest.permission.INTERNET}, null, null, callback));
        assertTrue(results.isEmpty());
        settle(() -> results.size() == 1);
        assertEquals(Manifest.permission.INTERNET + "=" + PackageManager.PERMISSION_GRANTED, results.get(0));

        String[] camera = {Manifest.permission.CAMERA};
        // CAMERA is not granted, so a system request is made with code 99. The result is then
        // passed back through the screen's onRequestPermissionsResult, which, after 300 ms of
        // looper time, reaches the same callback.
        PermissionHelper.requestPermissions(camera, null, null, callback);
        assertEquals(99, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(99, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        idleFor(300);
        assertEquals(Manifest.permission.CAMERA + "=0", results.get(1));

        // When a rationale is wanted, a dialog comes first and nothing is requested yet; the last
        // request is still CAMERA. Only the dialog's positive button sends the RECORD_AUDIO
        // request, again with code 99.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        PermissionHelper.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, "Microphone", "Needed to record", callback);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(99, shadowOf(screen).getLastRequestedPermission().requestCode);
    }
}
