/*
 * Shows short custom-layout toasts near the bottom of the top activity from any thread. Calls from
 * other threads are reposted to that activity's UI thread. One shared instance keeps the current
 * toast; each new toast cancels the previous one, and hideRunnable drops the reference two seconds
 * after the last show.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.ActivityStack;
import app.activity.BaseActivity;
import app.task.TaskExecutor;
import app.util.DeviceUtil;

import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;

/**
 * 使用自定义布局的Toast，显示在栈顶Activity上。
 */
public class ToastHelper {
    /**
     * Created on the first getInstance call and kept for the process.
     */
    public static ToastHelper instance;

    public Toast toast;

    /**
     * Clears the reference only; the toast itself ends by its own duration.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            toast = null;
        }
    };

    public static ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }

        return instance;
    }

    public static void showResourceMessage(int resId) {
        // Example: a 1920-pixel-high screen puts the toast 768 pixels above the bottom edge.
        showResourceMessageAt(resId, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (DeviceUtil.getScreenHeight() * 0.4f));
    }

    public static void showMessage(String text) {
        showMessageAt(text, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (DeviceUtil.getScreenHeight() * 0.4f));
    }

    public static void showResourceMessageAt(final int resId, final int gravity, final int x, final int y) {
        final String message = MApplication.getInstance().getString(resId);
        showMessageAt(message, gravity, x, y);
    }

    public static void showMessageAt(final String message, final int gravity, final int x, final int y) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        // Nothing is shown without a top activity or while a BaseActivity is not resumed.
        if (activity == null) {
            return;
        }
        if (activity instanceof BaseActivity) {
            if (!((BaseActivity) activity).isActivityResumed()) {
                return;
            }
        }

        // Reposts the same call to the UI thread, where the activity checks run again.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageAt(message, gravity, x, y);
                    }
                });
            }
        } else {
            // The text is set after show, on the view the toast already displays.
            getInstance().createToast(activity, gravity, x, y).setText(message);
        }
    }

    public final TextView createToast(Context context, int gravity, int x, int y) {
        if (toast != null) {// 取消上一个toast
            toast.cancel();
            toast = null;
        }

        View layout = LayoutInflater.from(context).inflate(
                R.layout.com_moco_widget_toast_tips, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_tips);
        Toast toast = new Toast(context);
        toast.setGravity(gravity, x, y);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        this.toast = toast;

        // Removing first keeps a single pending hide, so only the latest toast's two-second timer
        // clears the reference.
        TaskExecutor.getInstance().removeCallbacks(hideRunnable);
        TaskExecutor.getInstance().postDelayed(hideRunnable, 2000L);

        return text;
    }
}
