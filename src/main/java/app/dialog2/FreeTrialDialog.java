/*
 * Shows a full-screen free-trial offer with a 30-minute minutes:seconds countdown that dismisses
 * the dialog when it runs out. Tapping frameLayout logs a click and starts a purchase on the top
 * activity; when the Promise completes it logs a purchase event only on success and always
 * dismisses. onCreateView binds minutesView and secondsView before it calls startCountDown,
 * because every tick writes to them.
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

public class FreeTrialDialog extends BaseDialog {

    public TextView minutesView;
    public TextView secondsView;

    public FreeTrialDialog(){
        super(R.layout.dialog_3_free_trial, 0);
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
        }else if(view.getId() == R.id.frameLayout){
            Analytics.logEvent("guide_page_click");
            // Uses the fixed product ID and the activity on top of ActivityStack; the dismiss
            // waits for the Promise to complete.
            BillingManager2.getInstance().purchase(ActivityStack.getInstance().getTopActivity(), "comets.yearly.com").onComplete(new Promise.Callback<List<h>>() {
                @Override
                public void accept(Promise<List<h>> result) {
                    if(result.isSuccess()){
                        Analytics.logEvent("guide_page_purchase");
                    }
                    dismissSafely();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.close).setOnClickListener(this);
        root.findViewById(R.id.frameLayout).setOnClickListener(this);
        minutesView = root.findViewById(R.id.textView4);
        secondsView = root.findViewById(R.id.textView9);
        Analytics.logEvent("guide_page_view");
        TextStyler.applyStyle(root.findViewById(R.id.textView15));
        // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes, so the fields first read 30:00.
        startCountDown(30 * 60 * 1000);
        return root;
    }

    /**
     * Each tick shows the remaining time, subtracts 1000 and reposts itself after 1000 ms through
     * TaskExecutor. Starting at 1,800,000 the fields read 30:00, then 29:59, and so on. The tick
     * at 0 ms shows 00:00, its subtraction gives -1000, and that same tick dismisses instead of
     * reposting.
     */
    public final void startCountDown(long millSecond){
        Runnable runnable = new Runnable() {
            public long value = millSecond;
            @Override
            public void run() {
                // Tested on every tick before any view is touched, so a detached fragment stops
                // the loop.
                if(isDetached()){
                    return;
                }
                // Hours are dropped, because the remainder after one hour leaves at most 59:59.
                // For example, 3,660,000 ms (61 minutes) shows 01:00.
                long minute = value % (60*60*1000);
                long second = (minute % (60 * 1000)) / 1000;
                minute = minute / (60*1000);
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                minutesView.setText(String.format(Locale.ENGLISH, "%02d", minute));
                secondsView.setText(String.format(Locale.ENGLISH, "%02d", second));
                value = value - 1000;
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
