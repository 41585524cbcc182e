/*
 * Shows an alert dialog whose title, message and optional extra content each come from a string
 * resource id or from text, set through the public fields or the chainable setters before showing.
 * bindViews lets BaseDialog set up the container, using the default alert content layout when no
 * custom layout or view was given, then fills each part or hides it when it has nothing to show.
 * The four alert buttons end the dialog and pass a code to the listener; every other click goes to
 * BaseDialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardaro.moco.R;

import app.activity.BaseActivity;

/**
 * Alert dialog with a title, a message and optional custom content.
 */
@SuppressLint("ValidFragment")
public class AlertDialogFragment extends BaseDialog {
    public int titleResId;
    public CharSequence titleText;

    public int messageResId;
    public CharSequence messageText;
    public int messageGravity = Gravity.CENTER;
    public TextView messageView;

    public int customViewResId;
    public View customContentView;
    public FrameLayout.LayoutParams customViewParams;

    public AlertDialogFragment() {
        this(0, 0);
    }

    public AlertDialogFragment(int layoutResId, int dialogStyleResId) {
        super(layoutResId, dialogStyleResId);
    }

    /**
     * Clearing messageResId matters because bindViews prefers a nonzero resource id over text, so
     * a leftover id would hide the new text; setTitle does the same for the title.
     */
    public AlertDialogFragment setMessage(CharSequence message) {
        this.messageText = message;
        this.messageResId = 0;
        return this;
    }

    public AlertDialogFragment setTitle(CharSequence title) {
        this.titleText = title;
        this.titleResId = 0;
        return this;
    }


    @Override
    public void onClick(View v) {
        // -1 means the view is not one of the alert buttons
        int result = -1;
        // Each alert button gets its own code below -1: ok -2, no -3, yes -4, retry -5.
        switch (v.getId()) {
            case R.id.com_moco_alert_dialog_button_ok:
                result = -2;
                break;

            case R.id.com_moco_alert_dialog_button_yes:
                result = -4;
                break;

            case R.id.com_moco_alert_dialog_button_no:
                result = -3;
                break;

            case R.id.com_moco_alert_dialog_button_retry:
                result = -5;
                break;
        }

        if (result < -1) {

            // A click that BaseActivity.isRepeatClick reports as repeated is dropped before
            // dismissing, so the listener is not called again for it.
            if (BaseActivity.isRepeatClick(v)) {
                return;
            }

            // The dialog is dismissed before the listener runs; dismissAllowingStateLoss does not
            // throw when the state has already been saved.
            dismissAllowingStateLoss();
            if (listener != null) {
                listener.onButtonClick(this, result);
            }

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only ids, text and gravity are saved; customContentView, customViewParams and the listener are
        // lost on recreation.
        outState.putInt("titleResId", titleResId);
        outState.putCharSequence("titleText", titleText);
        outState.putInt("messageResId", messageResId);
        outState.putCharSequence("messageText", messageText);
        outState.putInt("messageGravity", messageGravity);
        outState.putInt("customViewResId", customViewResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the bundle is null and the values set before showing are kept; on
        // recreation they are replaced by the saved ones.
        if (savedInstanceState != null) {
            titleResId = savedInstanceState.getInt("titleResId");
            titleText = savedInstanceState.getCharSequence("titleText", null);
            messageResId = savedInstanceState.getInt("messageResId");
            messageText = savedInstanceState.getCharSequence("messageText", null);
            messageGravity = savedInstanceState.getInt("messageGravity");
            customViewResId = savedInstanceState.getInt("customViewResId");
        }
    }

    @Override
    public void bindViews(ViewGroup container) {

        // A caller that supplies its own layout or view must still contain the title, message and
        // custom content ids looked up below.
        if (customLayoutResId == 0 && customView == null) {
            setCustomLayoutResId(R.layout.com_moco_dlg_alert_content);
        }

        super.bindViews(container);

        // A resource id wins over text; with neither, or empty text, the title view is hidden
        // instead of shown blank.
        if (titleResId != 0) {
            TextView tvTitle = (TextView) container.findViewById(R.id.alert_dialog_content_title);
            tvTitle.setText(titleResId);
        } else if (!TextUtils.isEmpty(titleText)) {
            TextView tvTitle = (TextView) container.findViewById(R.id.alert_dialog_content_title);
            tvTitle.setText(titleText);
        } else {
            container.findViewById(R.id.alert_dialog_content_title).setVisibility(View.GONE);
        }

        // Gravity is applied even when the message view ends up hidden.
        messageView = (TextView) container.findViewById(R.id.alert_dialog_content_message);
        messageView.setGravity(messageGravity);
        if (messageResId != 0) {
            messageView.setText(messageResId);
        } else if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        } else {
            messageView.setVisibility(View.GONE);
        }

        ViewGroup customViewContainer = (FrameLayout) container.findViewById(R.id.alert_dialog_custom_content);
        // customViewResId takes precedence over customContentView, and both are added to the same
        // container.
        if (customViewResId != 0) {
            // Inflating with the container as root adds the views to it directly; customViewParams
            // is not used on this path.
            ViewGroup.inflate(getContext(), customViewResId, customViewContainer);
        } else if (customContentView != null) {
            if (customViewParams != null) {
                customViewContainer.addView(customContentView, customViewParams);
            } else {
                customViewContainer.addView(customContentView);
            }
        } else {
            container.findViewById(R.id.alert_dialog_custom_content).setVisibility(View.GONE);
        }
    }
}
