/*
 * Shows a full-screen, dimmed exit dialog that logs a view event when its view is created and
 * offers a subscription purchase. Tapping subscribe logs a click and starts a purchase through
 * BillingManager2 on the top activity. When the returned Promise completes, the dialog logs a
 * purchase event only on success and then always dismisses. Tapping close dismisses directly.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.activity.ActivityStack;
import app.analytics.Analytics;
import app.analytics.TextStyler;
import app.billing.BillingManager2;
import app.dialog.BaseDialog;
import app.task.Promise;

import c.a.a.a.h;

import com.gardaro.moco.R;

import java.util.List;

public class ExitDialog extends BaseDialog {

    public ExitDialog(){
        super(R.layout.dialog_exit, 0);
    }

    @Override
    public void onConfigureWindow(WindowManager.LayoutParams params) {
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Dims what lies behind the window; the scale runs from 0 for no dimming to 1 for fully
        // dark.
        params.dimAmount = 0.75f;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if(view.getId() == R.id.close){
            dismissSafely();
        }else if(view.getId() == R.id.subscribe){
            Analytics.logEvent("exit_page_click");
            // The purchase uses the activity on top of ActivityStack with a fixed product ID, and
            // the dialog stays open until the Promise completes.
            BillingManager2.getInstance().purchase(ActivityStack.getInstance().getTopActivity(), "comets.yearly.com").onComplete(new Promise.Callback<List<h>>() {
                @Override
                public void accept(Promise<List<h>> result) {
                    if(result.isSuccess()){
                        Analytics.logEvent("exit_page_purchase");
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
        root.findViewById(R.id.close).setOnClickListener(this);
        root.findViewById(R.id.subscribe).setOnClickListener(this);
        TextStyler.applyStyle(root.findViewById(R.id.textView14));
        TextStyler.applyStyle(root.findViewById(R.id.textView15));
        // Logged in onCreateView, so every view creation, a recreation included, counts as a view.
        Analytics.logEvent("exit_page_view");
        return root;
    }
}
