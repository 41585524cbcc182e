/*
 * Runs the subscription screen: a looping full-screen video, a pulsing overlay image, a 30-minute
 * countdown that closes the screen at zero, and a purchase button. onCreate binds the views and
 * creates the exit dialog and the animator. onBackPressed, onDestroy and the countdown all use
 * these, so they rely on onCreate having run first. Tapping the purchase frame starts a billing
 * purchase; success finishes the screen, and failure goes through onBackPressed. Tapping close
 * also goes through onBackPressed, so the subscribed check and its dialogs apply on every exit
 * path.
 */
package com.gardaro.moco.business.subscript;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.dialog.BaseDialog;
import app.dialog2.AdUnlockDialog;
import app.dialog2.LotteryDialog;
import app.billing.BillingManager2;
import app.analytics.Analytics;
import app.analytics.PageTracker;
import app.analytics.TextStyler;
import app.host.HostActivity;
import app.task.Promise;
import app.task.TaskExecutor;

import c.a.a.a.h;

import com.gardaro.moco.R;
import com.gardaro.moco.widget.GradientColorTextView;

import java.util.List;
import java.util.Locale;

public class SubscriptActivity extends HostActivity {

    public VideoView videoView;
    public ImageView alphaImage;
    public TextView minutesText, secondsText;
    public String productId;
    /**
     * Created once in onCreate and shown again on each qualifying back press.
     */
    public AdUnlockDialog exitDialog;
    /**
     * Kept so onDestroy can cancel the infinitely repeating animation.
     */
    public ObjectAnimator alphaAnimator;

    @Override
    public void onBackPressed() {
        // Subscribers leave normally; otherwise a screen opened with "fromFunc" offers the rewarded
        // ad unlock, and any other entry shows the lottery dialog first and finishes when it is
        // dismissed.
        if (BillingManager2.getInstance().isSubscribed()) {
            super.onBackPressed();
        } else {
            if (this.getIntent().getBooleanExtra("fromFunc", false)) {
                // The dismiss listener set in onCreate finishes the screen only when the reward
                // was earned, so dismissing without it keeps the paywall open.
                exitDialog.showIfPossible();
            } else {
                BaseDialog lotteryDialog = new LotteryDialog();
                lotteryDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SubscriptActivity.this.finish();
                    }
                });
                lotteryDialog.showIfPossible();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscript);
        TextStyler.applyStyle((TextView) findViewById(R.id.textView5));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setToolbarVisible(false);
        setLayoutToStatusBar(true);


        GradientColorTextView gradientColorTextView = this.findViewById(R.id.gradientColorTextView2);
        // The two ARGB values are the gradient's end colors.
        gradientColorTextView.setColors(new int[]{0xff49E1F4, 0xff9E66FF});


        videoView = (VideoView) this.findViewById(R.id.video_view);
        alphaImage = (ImageView) this.findViewById(R.id.alpha_bg);
        minutesText = (TextView) this.findViewById(R.id.count_down_min);
        secondsText = (TextView) this.findViewById(R.id.count_down_se);
        // Must follow the alphaImage lookup, because the animator targets that view.
        startAlphaAnimation();

        // A missing or empty extra falls back to the yearly id below.
        this.productId = this.getIntent().getStringExtra("productId");
        if (TextUtils.isEmpty(this.productId)) {
            this.productId = "comets.yearly.com";
        }

        Analytics.logEvent("first_page_view");
        // The activity listens for clicks on the purchase frame and the close button, whose ids
        // onClickView checks.
        findViewById(R.id.frameLayout).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);


        exitDialog = new AdUnlockDialog();
        exitDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Checking rewarded lets a plain dismissal return to the paywall instead of
                // closing it.
                if (exitDialog.rewarded) {
                    finish();
                }
            }
        });
        // Loaded here so the ad can be ready before the first back press.
        exitDialog.initRewardedAd();


        PageTracker.trackPage("PageSubscript");
        // 30 × 60 × 1000 = 1,800,000 ms, which the first tick shows as "30:00".
        startCountDown(30 * 60 * 1000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animator repeats without end, so it must be stopped explicitly.
        alphaAnimator.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // playVideo resets the URI on every resume, so playback restarts from the beginning rather
        // than resuming.
        playVideo();
    }

    public void playVideo() {
        // Builds an android.resource URI from the package name and the raw resource id of the
        // bundled clip.
        String video = "android.resource://" + getPackageName() + "/" + R.raw.subscript;
        videoView.setVideoURI(Uri.parse(video));
        videoView.requestFocus();
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the clip loop.
                videoView.start();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // The view's background stays until the first frame renders, which
                            // covers the black frame before playback.
                            videoView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return true;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error unhandled here, so VideoView's default error
                // handling runs.
                return false;
            }
        });


    }

    @Override
    public void onClickView(View view) {
        super.onClickView(view);
        if (view.getId() == R.id.frameLayout) {
            Analytics.logEvent("first_page_click");
            // The purchase is asynchronous; the callback runs when the promise completes, with
            // either success or failure.
            BillingManager2.getInstance().purchase(SubscriptActivity.this, "comets.yearly.com").onComplete(new Promise.Callback<List<h>>() {
                @Override
                public void accept(Promise<List<h>> promise) {
                    if (promise.isSuccess()) {
                        Analytics.logEvent("first_page_purchase");
                        SubscriptActivity.this.finish();
                    } else {
                        // A failed or cancelled purchase is treated like a back press, so
                        // non-subscribers get the same dialogs.
                        SubscriptActivity.this.onBackPressed();
                    }
                }
            });
        } else if (view.getId() == R.id.close) {
            onBackPressed();
        }
    }

    /**
     * Each tick prints the remaining time, subtracts 1000 and reposts itself after 1 s. For
     * 1,800,000 ms: minutes = (1,800,000 % 3,600,000) / 60,000 = 30 and seconds = 0. The next
     * tick, at 1,799,000, shows 29:59. Hours are dropped by the modulo, so 90 minutes would
     * display as 30:00. "00:00" is shown at time 0, and the following tick goes negative and
     * finishes the screen.
     */
    public final void startCountDown(final long millis) {
        Runnable timeRunnable = new Runnable() {
            private long time = millis;

            @Override
            public void run() {
                // Stops the self-reposting chain once the activity is gone, so no destroyed views
                // are updated.
                if (isDestroyed()) return;
                long minutes = (time % (60 * 60 * 1000)) / (60 * 1000);
                long seconds = ((time % (60 * 60 * 1000)) % (60 * 1000)) / 1000;
                minutesText.setText(String.format(Locale.ENGLISH, "%02d", minutes));
                secondsText.setText(String.format(Locale.ENGLISH, "%02d", seconds));

                time -= 1000;
                if (time >= 0) {
                    TaskExecutor.getInstance().postDelayed(this, 1000);
                } else {
                    SubscriptActivity.this.finish();
                }
            }
        };
        // The first tick runs right away rather than one second later.
        TaskExecutor.getInstance().post(timeRunnable);
    }

    public void startAlphaAnimation() {
        // Fades 0 to 1 and back to 0 over 1.5 s, repeating until the screen is destroyed.
        ObjectAnimator mObjectAnimator = alphaAnimator = ObjectAnimator.ofFloat(alphaImage, "alpha", 0.0f, 1.0f, .0f);
        mObjectAnimator.setDuration(1500);
        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mObjectAnimator.start();
    }

}
