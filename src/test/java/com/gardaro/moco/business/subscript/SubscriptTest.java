/*
 * Exercises the subscription offer and the dialogs it leads to: a countdown that closes the offer,
 * a buy that comes back unpaid and opens the lottery, an unlock dialog when the offer is opened
 * from a function, the lottery's three reels, and the result offer. The helpers read state back
 * from views. secondsLeft turns the minute and second labels into seconds, symbol names what a
 * reel's top cell shows, and openLottery reaches the lottery by back press. The tests advance the
 * looper with AppTestCase's settle and idleFor, and they inspect dialogs with fragment and
 * recorded events with logged.
 */
package com.gardaro.moco.business.subscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.dialog2.AdUnlockDialog;
import app.dialog2.LotteryDialog;
import app.dialog2.LotteryResultDialog;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.widget.GradientColorTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SubscriptTest extends AppTestCase {

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Labels "29" and "45" give 29 * 60 + 45 = 1785 seconds.
     */
    public static int secondsLeft(SubscriptActivity offer) {
        return Integer.parseInt(offer.minutesText.getText().toString()) * 60
                + Integer.parseInt(offer.secondsText.getText().toString());
    }

    public static LotteryDialog openLottery(SubscriptActivity offer) {
        offer.onBackPressed();
        settle(() -> fragment(offer, LotteryDialog.class) != null);
        LotteryDialog lottery = fragment(offer, LotteryDialog.class);
        // The reel checks read child 0 of each reel, so the lottery is returned only once its item
        // height is measured and its third reel has children.
        settle(() -> lottery.itemHeight > 0 && lottery.reelThree.getChildCount() > 0);
        return lottery;
    }

    public static int symbol(RecyclerView reel) {
        LotteryDialog.LotteryAdapter.LotteryViewHolder holder =
                (LotteryDialog.LotteryAdapter.LotteryViewHolder) reel.getChildViewHolder(reel.getChildAt(0));
        // Visibility is tested in this order: free trial gives 0, remove ad gives 1, empty gives
        // 2, and -1 means no icon is visible.
        return holder.freeTrialIcon.getVisibility() == View.VISIBLE ? 0
                : holder.removeAdIcon.getVisibility() == View.VISIBLE ? 1
                : holder.emptyIcon.getVisibility() == View.VISIBLE ? 2 : -1;
    }

    @Test
    public void offerPlaysLoopingVideo_withGradientTitle_logsItsView_countsDownToClose_andStopsItsPulseWhenDestroyed() {
        ActivityController<SubscriptActivity> controller = Robolectric.buildActivity(SubscriptActivity.class).setup();
        SubscriptActivity offer = controller.get();
        assertTrue((offer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(offer.toolbarVisible);
        assertEquals("android.resource://com.gardaro.moco/" + R.raw.subscript, shadowOf(offer.videoView).getVideoURIString());
        // Firing completion restarts the loop, which leaves the shadow in state 1, its start
        // state.
        shadowOf(offer.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(1, shadowOf(offer.videoView).getCurrentVideoState());
        GradientColorTextView title = offer.findViewById(R.id.gradientColorTextView2);
        // The gradient is drawn through a shader on the title's paint, so a missing shader means
        // plain text.
        assertNotNull(title.getPaint().getShader());
        assertTrue(logged("first_page_view"));
        assertTrue(logged("page_view: PageSubscript"));

        // Starting the app has already moved the host's clock on a few seconds.
        int left = secondsLeft(offer);
        // The count starts at 30 minutes. The 10-second margin covers the time that has already
        // passed during startup.
        assertTrue(left <= 30 * 60 && left > 30 * 60 - 10);
        idleFor(1000);
        assertEquals(left - 1, secondsLeft(offer));
        // The loop allows the remaining seconds plus one extra minute of one-second steps, and it
        // stops early once the offer is finishing.
        for (int i = 0; i < left + 60 && !offer.isFinishing(); i++) {
            idleFor(1000);
        }
        assertEquals(0, secondsLeft(offer));
        assertTrue(offer.isFinishing());
        // Robolectric ends an endless animator after one repeat: set going again, as on a device.
        offer.alphaAnimator.start();
        controller.pause().stop().destroy();
        // Destroying the offer must stop the pulse animator.
        assertFalse(offer.alphaAnimator.isStarted());
    }

    @Test
    public void buyIsAnsweredUnpaid_soTheLotteryOpens_whoseIconStopsWhenItCloses() {
        SubscriptActivity offer = start(SubscriptActivity.class);
        // The buy comes back unpaid, so no purchase event is logged, and the lottery opens while
        // the offer stays open.
        offer.findViewById(R.id.frameLayout).performClick();
        assertTrue(logged("first_page_click"));
        settle(() -> fragment(offer, LotteryDialog.class) != null);
        assertFalse(logged("first_page_purchase"));
        assertFalse(offer.isFinishing());

        LotteryDialog lottery = fragment(offer, LotteryDialog.class);
        // Robolectric ends an endless animator after one repeat: set going again, as on a device.
        lottery.iconAnimator.start();
        lottery.dismiss();
        // The dismissal is flushed here so the animator check sees the dialog fully closed.
        offer.getSupportFragmentManager().executePendingTransactions();
        assertFalse(lottery.iconAnimator.isStarted());
    }

    @Test
    public void closeFromAFunctionOffersTheUnlock_whoseCloseKeepsTheOfferOpen() {
        // With fromFunc, close opens the unlock dialog held in exitDialog instead of the lottery.
        SubscriptActivity offer = start(SubscriptActivity.class, new Intent().putExtra("fromFunc", true));
        offer.findViewById(R.id.close).performClick();
        settle(() -> offer.exitDialog.getView() != null);
        assertNull(fragment(offer, LotteryDialog.class));
        // Closing the unlock dialog without watching leaves rewarded false and keeps the offer
        // open.
        offer.exitDialog.getView().findViewById(R.id.close).performClick();
        settle(() -> fragment(offer, AdUnlockDialog.class) == null);
        assertFalse(offer.exitDialog.rewarded);
        assertFalse(offer.isFinishing());

        // Back press opens the unlock dialog again and still does not finish the offer.
        offer.onBackPressed();
        settle(() -> fragment(offer, AdUnlockDialog.class) != null);
        assertFalse(offer.isFinishing());
    }

    @Test
    public void lotterySpinsOnceReelAfterReel_opensTheResultOffer_whoseDismissClosesAll() {
        SubscriptActivity offer = start(SubscriptActivity.class);
        LotteryDialog lottery = openLottery(offer);
        // Before any spin, the reels rest on symbols 0, 1 and 2 in that order.
        assertEquals(0, symbol(lottery.reelOne));
        assertEquals(1, symbol(lottery.reelTwo));
        assertEquals(2, symbol(lottery.reelThree));

        lottery.startButton.performClick();
        assertEquals(View.INVISIBLE, lottery.tipText.getVisibility());
        assertEquals(View.INVISIBLE, lottery.leftIcon.getVisibility());
        // The result is drawn when the spin starts and is 0 or 1. The later second tap must not
        // draw it again.
        int resultIndex = lottery.resultIndex;
        assertTrue(resultIndex == 0 || resultIndex == 1);
        // When reel one lands back among the first three adapter positions, reel two has already
        // stopped scrolling.
        settle(() -> lottery.reelOne.getChildAdapterPosition(lottery.reelOne.getChildAt(0)) < 3);
        assertTrue(lottery.reelTwo.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        settle(() -> fragment(offer, LotteryResultDialog.class) != null);
        // After 400 ms, reel one is back showing symbol 0.
        idleFor(400);
        assertEquals(0, symbol(lottery.reelOne));

        waitOutRepeatClick();
        lottery.startButton.performClick();
        assertEquals(resultIndex, lottery.resultIndex);

        LotteryResultDialog result = fragment(offer, LotteryResultDialog.class);
        // Closing the result removes both dialogs and finishes the offer.
        result.getView().findViewById(R.id.close).performClick();
        settle(() -> fragment(offer, LotteryDialog.class) == null);
        assertNull(fragment(offer, LotteryResultDialog.class));
        assertTrue(offer.isFinishing());
    }

    @Test
    public void resultOfferLogsItsView_countsDownThenCloses_andItsButtonBuysUnpaid() {
        SubscriptActivity offer = start(SubscriptActivity.class);
        // The dialog is given no host; showIfPossible attaches it to the running offer, where
        // fragment finds it.
        LotteryResultDialog result = new LotteryResultDialog();
        result.showIfPossible();
        // textView9 holds the seconds, starting at 30, and textView4 holds the minutes, at "00".
        settle(() -> result.getView() != null && "30".equals(text(result.getView(), R.id.textView9)));
        assertTrue(logged("reward_page_view"));
        assertEquals("00", text(result.getView(), R.id.textView4));
        idleFor(1000);
        assertEquals("29", text(result.getView(), R.id.textView9));
        // Thirty more seconds bring the count to zero, and the dialog dismisses itself.
        idleFor(30 * 1000);
        settle(() -> fragment(offer, LotteryResultDialog.class) == null);

        LotteryResultDialog buying = new LotteryResultDialog();
        buying.showIfPossible();
        settle(() -> buying.getView() != null);
        // textView10 is the buy button. The unpaid answer closes the dialog without a purchase
        // event.
        buying.getView().findViewById(R.id.textView10).performClick();
        assertTrue(logged("reward_page_click"));
        settle(() -> fragment(offer, LotteryResultDialog.class) == null);
        assertFalse(logged("reward_page_purchase"));
    }
}
