/*
 * Shows the full-screen reward result that LotteryDialog opens after a spin, with a 30-second
 * countdown and a purchase button. Tapping textView10 logs a click and starts a purchase on the
 * top activity. When the Promise completes it logs a purchase event only on success and always
 * dismisses. The countdown also dismisses the dialog when it runs out, and LotteryDialog, which
 * listens for that dismissal, then closes too.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.activity.ActivityStack;
import app.analytics.Analytics;
import app.analytics.TextStyler;
import app.billing.BillingManager2;
import app.dialog.BaseDialog;
import app.task.Promise;
import app.task.TaskExecutor;

import c.a.a.a.h;

import com.gardaro.moco.R;

import java.util.List;
import java.util.Locale;

public class LotteryResultDialog extends BaseDialog {

    public TextView minutesView;
    public TextView secondsView;

    public LotteryResultDialog(){
        super(R.layout.dialog_lottery_result, 0);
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
        }else if(view.getId() == R.id.textView10){
            Analytics.logEvent("reward_page_click");
            // Uses the fixed product ID and the activity on top of ActivityStack; the dialog stays
            // open until the Promise completes.
            BillingManager2.getInstance().purchase(ActivityStack.getInstance().getTopActivity(), "comets.yearly.com").onComplete(new Promise.Callback<List<h>>() {
                @Override
                public void accept(Promise<List<h>> result) {
                    if(result.isSuccess()){
                        Analytics.logEvent("reward_page_purchase");
                    }
                    // Runs whether or not the purchase succeeded, so a cancelled or failed
                    // purchase also closes the dialog.
                    dismissSafely();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // getDialog() is null when the fragment is not shown as a dialog, so the flag is set only
        // when a window exists.
        if (getDialog() != null) {
            // 设置全屏
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Bound before startCountDown, because every tick writes to these two fields.
        minutesView = root.findViewById(R.id.textView4);
        secondsView = root.findViewById(R.id.textView9);
        root.findViewById(R.id.close).setOnClickListener(this);
        root.findViewById(R.id.textView10).setOnClickListener(this);
        Analytics.logEvent("reward_page_view");
        TextStyler.applyStyle(root.findViewById(R.id.textView2));
        // Gives 31 ticks: the fields read 00:30 first and count down to 00:00, and the tick that
        // shows 00:00 also dismisses.
        startCountDown(30 * 1000);
        return root;
    }

    /**
     * Ticks every second through TaskExecutor. The first field takes minutes and the second takes
     * seconds; hours are not shown.
     */
    public final void startCountDown(long millSecond){
        Runnable runnable = new Runnable() {
            public long value = millSecond;
            @Override
            public void run() {
                // Stops ticking once removed, so the views and the dismiss are not touched
                // afterwards.
                if(!isAdded()){
                    return;
                }
                // For 30,000 ms the remainder after one hour is 30,000, which gives seconds = 30
                // and minutes = 0.
                long minute = value % (60*60*1000);
                long second = (minute % (60 * 1000)) / 1000;
                minute = minute / (60*1000);
                minutesView.setText(String.format(Locale.ENGLISH, "%02d", minute));
                secondsView.setText(String.format(Locale.ENGLISH, "%02d", second));
                value = value - 1000;
                // Using >= 0 lets the 0 ms tick be shown before the next subtraction ends the
                // loop.
                if(value >= 0){
                    TaskExecutor.getInstance().postDelayed(this, 1000);
                }else{
                    dismissSafely();
                }
            }
        };
        TaskExecutor.getInstance().post(runnable);
    }
}
