/*
 * Draws a first-run guide: a dimmed spotlight overlay plus an animated hand image that points at a
 * target view. Every constructor calls initViews, which builds the overlay and a hidden hand and
 * starts the looping hand animation. setTarget then waits for the target's layout, ties the
 * spotlight to it and moves the hand to its bottom-right corner. Tapping the overlay opens a
 * free-trial dialog; when that dialog is dismissed, the layout hides itself and calls the
 * completion listener.
 */
package com.gardaro.moco.business;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dialog2.FreeTrialDialog;
import app.ui.spotlight.SpotlightView;
import app.dialog.BaseDialog;
import app.util.DensityUtil;

import com.gardaro.moco.R;

public class GuideLayout extends FrameLayout {

    public SpotlightView overlay;

    public ImageView handImage;

    public OnCompleteListener onCompleteListener;

    /**
     * Set by startHandAnimation, which every constructor reaches through initViews, so it is
     * non-null by the time onDetachedFromWindow cancels it.
     */
    public ValueAnimator handAnimator;

    public final void initViews(Context context) {
        overlay = new SpotlightView(context);
        // Alpha 0xAA is 170 of 255, so the black layer is about 67% opaque.
        overlay.setBackgroundColor(0xAA000000); // semi-transparent black background
        addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        handImage = new ImageView(context);
        handImage.setImageResource(R.mipmap.lottery_hand);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top-left gravity makes the margins set in setTarget count from this layout's top-left
        // corner.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        addView(handImage, lp);

        // Stays hidden until setTarget has positioned it, so it never shows at the default corner.
        handImage.setVisibility(View.GONE);

        // The guide completes only when the dialog is dismissed, not when the overlay is tapped.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog dialog = new FreeTrialDialog();
                dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setVisibility(GONE);
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete();
                        }
                    }
                });
                dialog.showIfPossible();
            }
        });

        startHandAnimation();
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public void setTarget(final View target) {
        // Posting defers the work until the target has been laid out; run earlier, its width,
        // height and window location would still be zero.
        target.post(new Runnable() {
            @Override
            public void run() {
                handImage.setVisibility(View.VISIBLE);

                overlay.attachTo(target, DensityUtil.dpToPx(20));

                int[] location = new int[2];
                target.getLocationInWindow(location);

                LayoutParams handLP = (LayoutParams) handImage.getLayoutParams();
                // The hand starts at the target's bottom-right corner, e.g. a 200x100 target at
                // window (40, 300) puts it at left 240, top 400.
                handLP.leftMargin = location[0] + target.getWidth();
                handLP.topMargin = location[1] + target.getHeight();
                handImage.setLayoutParams(handLP);
            }
        });
    }

    public GuideLayout(Context context) {
        super(context);
        initViews(context);
    }

    public GuideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GuideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public GuideLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    // 手势图标往返偏移并缩放的循环动画
    public final void startHandAnimation() {
        // Runs from 0 to 1 in 400 ms, then back in reverse, without end.
        ValueAnimator animator = handAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public float offsetPx = DensityUtil.dpToPx(12);

            public float scaleDelta = 0.1f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float time = (float)animation.getAnimatedValue();

                float value = offsetPx * time;
                // At time 0 the hand sits 20 dp up at scale 1.1; at time 1 it sits 12 dp left and
                // 32 dp up at scale 1.0, so it shrinks as it moves away from the target.
                float scale = 1 + (1 - time) * scaleDelta;

                handImage.setTranslationX(-value);
                handImage.setTranslationY(-value - DensityUtil.dpToPx(20));

                handImage.setScaleX(scale);
                handImage.setScaleY(scale);
            }
        });

        animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator so it does not keep updating a detached view.
        handAnimator.cancel();
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
