/*
 * Shows a small ad-unlock dialog that counts down a few seconds and then shows a rewarded ad by
 * itself, unless the user closes it first or taps the watch button. onCreateView wires the two
 * buttons, resets closed, creates the ad through initRewardedAd and starts the countdown on the
 * main looper. The ad callback stores its success flag in rewarded and dismisses the dialog. The
 * close button, onDestroyView and the countdown's last tick all share closed, so a dialog that is
 * already closed does not go on to show the ad.
 */
package app.dialog2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.ads.RewardedAd;
import app.dialog.BaseDialog;
import app.util.DeviceUtil;

import com.gardaro.moco.R;
import com.gardaro.moco.widget.GradientColorTextView;

public class AdUnlockDialog extends BaseDialog {

    public RewardedAd rewardedAd;
    /**
     * Set from the ad callback's success flag just before dismissing; stays false if the callback
     * never fires.
     */
    public boolean rewarded;
    public TextView countDownView;
    /**
     * Set by the close button and by onDestroyView, reset to false in onCreateView, and read only
     * by the countdown's final tick.
     */
    public boolean closed;

    public AdUnlockDialog() {
        super(R.layout.dialog_ad_unlock, 0);
    }

    /**
     * The first run is posted with no delay, decrements once, then reposts every 1000 ms while
     * seconds stays above zero. For initialSeconds 4 the label reads 3 s, 2 s and 1 s at about 0,
     * 1 and 2 seconds, and the fourth tick, about 3 seconds in, shows the ad; the value 4 itself
     * is never displayed.
     */
    public void startCountDown(int initialSeconds) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public int seconds = initialSeconds;
            @Override
            public void run() {
                // Stops the loop once the fragment is removed, so views are not touched
                // afterwards.
                if(!isAdded()){
                    return;
                }
                seconds--;
                if(seconds > 0){
                    String text = String.format("%d s", seconds);
                    countDownView.setText(text);
                    handler.postDelayed(this,1000);
                }else{
                    // closed is checked only here, so a close at any time before the last tick
                    // cancels the automatic show.
                    if(closed){
                        return;
                    }
                    rewardedAd.show();
                }
            }
        }, 0);
    }

    /**
     * Creates the ad and callback only once. Both the countdown and the watch button call
     * rewardedAd.show(), so this must run before either one.
     */
    public void initRewardedAd() {
        if(rewardedAd == null) {
            rewardedAd = new RewardedAd();
            rewardedAd.setCallback(new RewardedAd.Callback() {
                @Override
                public void onResult(boolean success) {
                    // Kept in a field so the outcome can still be read after the dialog goes away.
                    rewarded = success;
                    dismissSafely();
                }
            });
        }
    }

    @Override
    public void onConfigureWindow(WindowManager.LayoutParams lp) {
        // 80% of the screen width, truncated to int; for example 1080 px gives 864.
        lp.width = (int) (DeviceUtil.getScreenWidth() * 0.8f);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.dialog_ad_unlock_start_watching:
                // Shows the ad at once instead of waiting for the countdown to reach zero.
                rewardedAd.show();
                break;
            case R.id.close:
                // Marking closed before dismissing keeps the countdown's last tick from showing
                // the ad.
                closed = true;
                dismissSafely();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.dialog_ad_unlock_start_watching).setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);
        // Reset so a recreated view starts with the automatic ad enabled again.
        closed = false;
        countDownView = root.findViewById(R.id.count_down);

        GradientColorTextView adTipView = root.findViewById(R.id.desc);
        adTipView.setColors(new int[]{0xFFFFC8D1, 0xFFFFF6F7});

        initRewardedAd();
        startCountDown(4);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers teardown that does not come from the close button, so a countdown still pending
        // never shows the ad afterwards.
        closed = true;
    }
}
