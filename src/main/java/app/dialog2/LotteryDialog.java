/*
 * Runs a three-reel slot machine in which each reel is a RecyclerView over a huge virtual list
 * that repeats three symbols. The start button works once: it hides the decorative icons, then
 * smooth-scrolls the reels to positions far down the list, starting each one 200 ms after the
 * previous. When a reel comes to rest, the shared scroll listener snaps it back to the matching
 * low position and asks for LotteryResultDialog. The spinning flag lets only the first request
 * through, and dismissing the result dialog also dismisses this one. After layout the reels' items
 * are resized to reelOne's size, and an endless icon animation runs from view creation until
 * onDestroyView.
 */
package app.dialog2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.LinearSmoothScroller;

import app.dialog.BaseDialog;
import app.util.DensityUtil;

import com.gardaro.moco.R;

public class LotteryDialog extends BaseDialog {

    public RecyclerView reelOne;
    public RecyclerView reelTwo;
    public RecyclerView reelThree;
    public ImageView startButton;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView tipText;
    /**
     * The number of distinct symbols: adapter positions are reduced modulo this value, and spin
     * targets are built from it.
     */
    public int itemCount = 3;
    /**
     * Copied from reelOne's size once it is laid out. It stays 0 until then, and while it is 0 the
     * items keep their inflated size.
     */
    public int itemWidth;
    public int itemHeight;
    /**
     * -1 until the first spin, and used as a one-shot guard on the start button.
     */
    public int resultIndex = -1;
    /**
     * Set when the result dialog is opened; the shown code never resets it.
     */
    public boolean spinning;
    /**
     * Set in startIconAnimation during onCreateView so that onDestroyView can cancel the endless
     * animation.
     */
    public ValueAnimator iconAnimator;

    public LotteryDialog(){
        super(R.layout.dialog_lottery, 0);
    }

    @Override
    public void onConfigureWindow(WindowManager.LayoutParams params) {
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.dimAmount = 0.75f;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if(view.getId() == R.id.close){
            dismissSafely();
        }else if(view.getId() == R.id.imageView21){
            // Any value other than -1 means a spin has already started, so repeated taps are
            // ignored.
            if(resultIndex != -1){
                return;
            }
            // Math.random() lies in [0, 1), so the cast gives 0 or 1, never -1, which keeps the
            // guard closed.
            resultIndex = (int) (Math.random() * 2);
            hideIcons();
            spinReels(0, 0, 0);
        }
    }

    /**
     * Repeats back and forth every 400 ms until the view is destroyed. It moves the left icon up
     * to 12dp diagonally and scales it between 1.1 and 1.0.
     */
    public final void startIconAnimation() {
        ValueAnimator animator = iconAnimator = ValueAnimator.ofFloat(0, 1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public float translateMax = DensityUtil.dpToPx(12);
            public float scaleAmount = 0.1f;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Besides the diagonal move there is a fixed lift of 20dp: at value 0 the icon
                // sits at (0, -20dp) with scale 1.1, and at value 1 it sits at (-12dp, -32dp) with
                // scale 1.0.
                float translate = translateMax * value;
                float scale = 1 + scaleAmount * (1-value);
                leftIcon.setTranslationX(-translate);
                leftIcon.setTranslationY(-translate - DensityUtil.dpToPx(20));
                leftIcon.setScaleX(scale);
                leftIcon.setScaleY(scale);
            }
        });
        animator.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Needed because the repeat count is infinite; without it the listener would keep writing
        // to leftIcon after the view is gone.
        iconAnimator.cancel();
    }

    /**
     * Hides the two decorative icons and the tip once a spin starts; nothing in this class shows
     * them again.
     */
    public final void hideIcons() {
        leftIcon.setVisibility(View.INVISIBLE);
        rightIcon.setVisibility(View.INVISIBLE);
        tipText.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getDialog() is null when the fragment is not shown as a dialog, so the flag is set only
        // when a window exists.
        if (getDialog() != null) {
            // 设置全屏
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        startButton = view.findViewById(R.id.imageView21);
        leftIcon = view.findViewById(R.id.imageView22);
        rightIcon = view.findViewById(R.id.imageView23);
        tipText = view.findViewById(R.id.tip);
        startButton.setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);

        reelOne = view.findViewById(R.id.recycler_view_1);
        reelTwo = view.findViewById(R.id.recycler_view_2);
        reelThree = view.findViewById(R.id.recycler_view_3);

        // 初始化 RecyclerView
        reelOne.setLayoutManager(new LotteryLayoutManager(view.getContext()));
        reelTwo.setLayoutManager(new LotteryLayoutManager(view.getContext()));
        reelThree.setLayoutManager(new LotteryLayoutManager(view.getContext()));

        // 设置无限循环适配器
        reelOne.setAdapter(new LotteryAdapter());
        reelTwo.setAdapter(new LotteryAdapter());
        reelThree.setAdapter(new LotteryAdapter());

        // The reels start on different symbols: position 0 shows the free-trial icon on reel one,
        // 1 shows the remove-ad icon on reel two, and 2 shows the empty icon on reel three.
        reelOne.scrollToPosition(0);
        reelTwo.scrollToPosition(1);
        reelThree.scrollToPosition(2);

        // One listener serves all three reels and reacts only when a reel with children comes to
        // rest.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                if(recyclerView.getChildCount() <= 0) {
                    return;
                }
                View firstVisibleView = recyclerView.getChildAt(0);
                int firstVisibleItem = recyclerView.getChildAdapterPosition(firstVisibleView);
                // Jumps without animation to the same symbol near the top of the list; for
                // example, a reel that stops at 300 (100 * 3 + 0) jumps to 0.
                recyclerView.scrollToPosition(firstVisibleItem % itemCount);
                // Each reel calls this as it stops, and the spinning flag inside showResultDialog
                // lets only the first call open the dialog.
                showResultDialog();
            }
        };
        reelOne.addOnScrollListener(scrollListener);
        reelTwo.addOnScrollListener(scrollListener);
        reelThree.addOnScrollListener(scrollListener);

        // Posted so it runs after layout, when reelOne has a real size. The notify calls rebind
        // the items so that they take on that size.
        reelOne.post(new Runnable() {
            @Override
            public void run() {
                itemWidth = reelOne.getWidth();
                itemHeight = reelOne.getHeight();
                reelOne.getAdapter().notifyDataSetChanged();
                reelTwo.getAdapter().notifyDataSetChanged();
                reelThree.getAdapter().notifyDataSetChanged();
            }
        });

        startIconAnimation();

        return view;
    }

    // 开始转动老虎机
    public final void spinReels(int symbol1, int symbol2, int symbol3) {
        // Targets lie 100 full cycles down the list so the reel visibly spins. With itemCount 3
        // and symbol 0 the target is 300, and 300 % 3 == 0 lands it on symbol 0.
        int pos = 100 * itemCount + symbol1;
        reelOne.smoothScrollToPosition(pos);
        // Reels two and three start 200 ms and 400 ms later; both delays are posted on reelOne and
        // timed from this call.
        reelOne.postDelayed(new Runnable() {
            @Override
            public void run() {
                int pos = 100 * itemCount + symbol2;
                reelTwo.smoothScrollToPosition(pos);
            }
        }, 200);
        reelOne.postDelayed(new Runnable() {
            @Override
            public void run() {
                int pos = 100 * itemCount + symbol3;
                reelThree.smoothScrollToPosition(pos);
            }
        }, 400);
    }

    public final void showResultDialog() {
        if(spinning){
            return;
        }
        spinning = true;
        // Whenever the result dialog is dismissed, for whatever reason, this dialog is dismissed
        // as well.
        LotteryResultDialog dialog = new LotteryResultDialog();
        dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissSafely();
            }
        });
        dialog.showIfPossible();
    }

    // 无限循环的RecyclerView适配器
    public class LotteryAdapter extends RecyclerView.Adapter {

        /**
         * Every item uses the same layout, which carries all three symbol icons.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lottery,  parent, false);
            return new LotteryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // 实际使用position % itemCount获取真实位置
            if(itemWidth != 0){
                // Once reelOne has been measured, each item is made as large as the reel, so a
                // single item fills it when it is at rest.
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
            }
            LotteryViewHolder viewHolder = (LotteryViewHolder) holder;
            // Symbol 0 shows the free-trial icon, 1 the remove-ad icon and 2 the empty icon; the
            // other two are set invisible so that a recycled holder keeps no stale icon.
            int realPosition = position % itemCount;
            viewHolder.emptyIcon.setVisibility(realPosition == 2?View.VISIBLE:View.INVISIBLE);
            viewHolder.removeAdIcon.setVisibility(realPosition == 1?View.VISIBLE:View.INVISIBLE);
            viewHolder.freeTrialIcon.setVisibility(realPosition == 0?View.VISIBLE:View.INVISIBLE);
        }

        /**
         * Integer.MAX_VALUE / 2 is 1,073,741,823 items, far beyond the spin target of 300, and the
         * modulo in onBindViewHolder maps every position to a symbol.
         */
        @Override
        public int getItemCount() {
            // 返回一个足够大的数字，实现"无限"效果
            return Integer.MAX_VALUE / 2;
        }

        public class LotteryViewHolder extends RecyclerView.ViewHolder {
            public ImageView emptyIcon;
            public ImageView freeTrialIcon;
            public ImageView removeAdIcon;

            public LotteryViewHolder(View itemView) {
                super(itemView);
                emptyIcon = itemView.findViewById(R.id.item_empty);
                freeTrialIcon = itemView.findViewById(R.id.item_free_trial);
                removeAdIcon = itemView.findViewById(R.id.item_remove_ad);
            }
        }
    }

    public class LotteryLayoutManager extends LinearLayoutManager {

        public LotteryLayoutManager(Context context) {
            super(context);
        }

        /**
         * calculateSpeedPerPixel divides this by densityDpi, so it acts as milliseconds per inch,
         * faster than the library default of 25. At 480 dpi, 10 / 480 gives about 0.021 ms per
         * pixel.
         */
        public float speed = 10;
        /**
         * Created lazily on the first smooth scroll and reused for every later one on this layout
         * manager.
         */
        public LinearSmoothScroller scroller;
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            if(scroller == null) {
                scroller = new LotteryScroller(recyclerView.getContext());
            }
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        public class LotteryScroller extends LinearSmoothScroller {

            public LotteryScroller(Context context) {
                super(context);
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return speed / displayMetrics.densityDpi;
            }

            @Override
            public void updateActionForInterimTarget(RecyclerView.SmoothScroller.Action action) {
                super.updateActionForInterimTarget(action);
            }
        }
    }
}
