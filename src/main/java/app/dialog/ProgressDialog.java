/*
 * Shows a small progress dialog with a message over the top activity. The constructor picks layout
 * and theme, onCreateView writes message or messageResId into the text view, and onStart applies
 * the cancel flags and makes the window wrap its content, centred, with a transparent background
 * and no dimming. With dismissOnPause set, onPause dismisses it. Only the layout id survives
 * recreation; message, flags and cancel listener must be set again.
 */
package app.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.activity.ActivityStack;
import app.activity.BaseActivity;

import com.gardaro.moco.R;

@SuppressLint("ValidFragment")
public class ProgressDialog extends android.support.v4.app.DialogFragment {
    /**
     * Applied to the Dialog in onStart, not through the fragment's setCancelable.
     */
    public boolean cancelable = true;
    public boolean dismissOnPause;
    public int layoutResId;
    /**
     * messageResId wins over message; both are read only in onCreateView, so later changes need
     * messageView.
     */
    public CharSequence message;
    public int messageResId;
    public TextView messageView;
    public DialogInterface.OnCancelListener cancelListener;
    /**
     * Defaults to false, so outside touches do not cancel unless set.
     */
    public boolean canceledOnTouchOutside;

    public ProgressDialog() {
        this(0, 0);
    }

    /**
     * @param layoutResId  Custom layout, 0 indicates the default layout.
     * @param themeResId   0 indicates the default theme.
     */
    public ProgressDialog(int layoutResId, int themeResId) {
        init(layoutResId, themeResId);
    }

    public ProgressDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    /**
     * A 0 argument selects getDefaultLayout or getDefaultTheme, which are overridable and called
     * from the constructor.
     */
    public void init(int layoutResId, int dialogStyleResId) {
        if (layoutResId != 0) {
            this.layoutResId = layoutResId;
        } else {
            this.layoutResId = getDefaultLayout();
        }
        if (dialogStyleResId == 0) {
            setStyle(0, getDefaultTheme());
        } else {
            setStyle(0, dialogStyleResId);
        }
    }

    /**
     * Dismisses at once, only while still attached and not being removed.
     */
    public void dismissSafely() {
        if (!isDetached() && !isRemoving() && getFragmentManager() != null) {
            dismiss();
        }
    }

    public boolean showIfPossible() {
        return showByTag("");
    }

    /**
     * Forwards back press or, when enabled, outside touch to the listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            int id = savedInstanceState.getInt("LAYOUT_RES_ID");
            if (id != 0) {
                layoutResId = id;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (container != null) {
            rootView = container.findViewById(R.id.progress_dialog_root);
            if (rootView != null) {
                container.removeView(rootView);
            }
        }
        rootView = inflater.inflate(layoutResId, container, false);
        // The layout must contain a TextView with the text id, or setting the message fails.
        messageView = (TextView) rootView.findViewById(R.id.progress_dialog_text);
        if (messageResId != 0) {
            messageView.setText(messageResId);
        } else if (message != null) {
            messageView.setText(message);
        }
        return rootView;
    }

    /**
     * 暂停时若设置了 dismissOnPause 则关闭消息框。
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dismissOnPause) {
            dismissSafely();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("LAYOUT_RES_ID", layoutResId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Set on every start, so changes to the fields take effect the next time the dialog
            // starts.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            // A ColorDrawable with no colour is transparent, leaving only the layout's own
            // background visible.
            window.setBackgroundDrawable(new ColorDrawable());
            // 清除默认的dialog ⼤蒙层
            lp.dimAmount = 0.f;
            window.setAttributes(lp);
            window.setWindowAnimations(R.style.MocoBaseTheme_BaseDialogAnimation);
        }
        super.onStart();
    }

    public int getDefaultLayout() {
        return R.layout.com_moco_dialog_progress;
    }

    public int getDefaultTheme() {
        return R.style.MocoBaseTheme_BaseDialog;
    }

    public boolean showByTag(String tag) {
        // Shows only when the top activity is a FragmentActivity; a BaseActivity that has saved
        // its state yields false, and other activities yield false if show throws.
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity instanceof BaseActivity) {
            FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (!((BaseActivity) activity).isStateSaved()) {
                show(supportFragmentManager, tag);
                return true;
            }
        } else if (activity instanceof FragmentActivity) {
            FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            try {
                show(supportFragmentManager, tag);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }
}
