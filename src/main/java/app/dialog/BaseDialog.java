/*
 * Builds a dialog fragment from a layout resource whose root, content container and button bar are
 * found by fixed ids, fills the button bar from a list of texts or text resource ids, and reports
 * clicks to a ButtonListener. The constructor picks layout and style, onCreate restores the
 * settings that onSaveInstanceState wrote, and onCreateView inflates the layout and hands its root
 * to bindViews. bindViews attaches custom content, reuses the Button children declared in the
 * layout, reads button templates and backgrounds from the layout XML, and adds or removes buttons
 * to match the requested count. Clicks pass through interceptButtonClick, then the listener, and
 * dismiss the dialog unless the listener returns true. Work requested while the fragment is not
 * resumed waits in pendingActions until onResume.
 */
package app.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import app.activity.ActivityStack;
import app.activity.BaseActivity;

import com.gardaro.moco.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BaseDialog extends android.support.v4.app.DialogFragment
        implements View.OnClickListener {
    /**
     * Inflated by onCreateView and also re-parsed as XML in bindViews to find button templates and
     * backgrounds.
     */
    public int layoutResId;
    /**
     * Makes bindViews run once per view; onDestroyView clears it so a recreated view is bound
     * again.
     */
    public boolean contentAttached;
    public boolean showCloseButton = false;
    /**
     * Background resources by button position; 0 leaves the button's own background. bindViews
     * overwrites them from the layout's space elements.
     */
    public int leftButtonBackgroundResId = 0;
    public int rightButtonBackgroundResId = 0;
    public int centerButtonBackgroundResId = 0;
    public int oneButtonBackgroundResId = 0;
    /**
     * Buttons in display order; a button's position here is the index passed to the listener.
     * Stays null until bindViews reaches its configuring step.
     */
    public List<Button> buttons;
    public List<DialogInterface.OnDismissListener> dismissListeners;
    public ButtonListener listener;
    /**
     * When non-empty this list wins over buttonTextResIds.
     */
    public ArrayList<String> buttonTexts;
    public ArrayList<Integer> buttonTextResIds;
    /**
     * Optional view ids given to buttons by position; buttons past the end of this list keep their
     * ids.
     */
    public ArrayList<Integer> buttonIds;
    public LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();
    /**
     * Custom content for the container: a non-zero resource id is used in preference to
     * customView. customView is not written to the saved state.
     */
    public int customLayoutResId;
    public View customView;

    public BaseDialog(int layoutResId, int dialogStyleResId) {
        init(layoutResId, dialogStyleResId);
    }

    /**
     * The list is created even when the listener is null; null listeners are not stored.
     */
    public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dismissListeners == null) {
            dismissListeners = new ArrayList<DialogInterface.OnDismissListener>();
        }
        if (listener != null) {
            dismissListeners.add(listener);
        }
    }

    /**
     * A 0 argument selects getDefaultLayout or getDefaultTheme. Because the constructor calls
     * these overridable methods, a subclass override runs before the subclass's own field
     * initializers.
     */
    public void init(int layoutResId, int dialogStyleResId) {
        if (layoutResId != 0) {
            this.layoutResId = layoutResId;
        } else {
            this.layoutResId = getDefaultLayout();
        }
        // setCancelable(true) and setStyle(0, style) are inherited calls; init runs them in this order on every
        // construction.
        setCancelable(true);
        if (dialogStyleResId == 0) {
            setStyle(0, getDefaultTheme());
        } else {
            setStyle(0, dialogStyleResId);
        }
    }

    public BaseDialog setCustomLayoutResId(int resId) {
        customLayoutResId = resId;
        customView = null;
        return this;
    }

    /**
     * The checks run when the action runs, not when it is queued, so a dialog removed or detached
     * in the meantime is left alone.
     */
    public void dismissSafely() {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                if (!isDetached() && !isRemoving() && getFragmentManager() != null) {
                    dismiss();
                }
            }
        });
    }

    public boolean showIfPossible() {
        return showByTag("");
    }

    /**
     * Back press or outside touch reports index -1; the listener's return value is ignored here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onButtonClick(this, -1);
        }
    }

    /**
     * 按钮点击：取消/关闭按钮的 index 为 -1；监听器返回 false 或未设置监听器时关闭弹窗。
     */
    @Override
    public void onClick(View view) {
        // Returns early for whatever BaseActivity.isRepeatClick reports as a repeat, before the
        // intercept hook or listener sees it.
        if (BaseActivity.isRepeatClick(view)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.com_moco_base_dialog_button_cancel
                || id == R.id.com_moco_base_dialog_button_close) {
            // Cancel or close button.
            if (interceptButtonClick(-1)) {
                return;
            }
            if (listener != null) {
                if (!listener.onButtonClick(this, -1)) {
                    dismiss();
                }
            } else {
                dismiss();
            }
        } else if (view instanceof Button) {
            // Null when bindViews returned before creating the list, so button clicks are then
            // ignored.
            if (buttons == null) {
                return;
            }
            // A Button not in the list gives -1, the same index as cancel or close.
            int index = buttons.indexOf(view);
            if (interceptButtonClick(index)) {
                return;
            }
            if (listener != null) {
                if (!listener.onButtonClick(this, index)) {
                    dismiss();
                }
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation; a saved layout id of 0 keeps the one chosen by init. The lists may
        // come back null.
        if (savedInstanceState != null) {
            int id = savedInstanceState.getInt("AdialogLayoutResId");
            if (id != 0) {
                layoutResId = id;
            }
            showCloseButton = savedInstanceState.getBoolean("AisShowCloseButton");
            leftButtonBackgroundResId = savedInstanceState.getInt("AleftButtonBackgroundResId");
            rightButtonBackgroundResId = savedInstanceState.getInt("ArightButtonBackgroundResId");
            centerButtonBackgroundResId = savedInstanceState.getInt("AcenterButtonBackgroundResId");
            oneButtonBackgroundResId = savedInstanceState.getInt("AoneButtonBackgroundResId");
            buttonTexts = savedInstanceState.getStringArrayList("AbuttonTextList");
            buttonTextResIds = savedInstanceState.getIntegerArrayList("AbuttonTextResIdList");
            buttonIds = savedInstanceState.getIntegerArrayList("AbuttonIds");
            customLayoutResId = savedInstanceState.getInt("AcustomLayoutResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // Any view with the root id already inside the container is removed, so only the freshly
        // inflated root remains.
        if (container != null) {
            rootView = container.findViewById(R.id.com_moco_base_dialog_root);
            if (rootView != null) {
                container.removeView(rootView);
            }
        }
        // The layout must hold a ViewGroup with the root id, as bindViews receives that view, not
        // the inflated top view.
        rootView = inflater.inflate(layoutResId, container, false);
        bindViews((ViewGroup) rootView.findViewById(R.id.com_moco_base_dialog_root));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentAttached = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each registered listener runs after the fragment's own dismissal handling, in the order
        // added.
        super.onDismiss(dialog);
        if (dismissListeners == null) {
            return;
        }
        for (DialogInterface.OnDismissListener listener : dismissListeners) {
            listener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Runnable action;
        // Polls until empty, so actions queued while earlier ones run are also executed, in FIFO
        // order.
        while (null != (action = pendingActions.poll())) {
            action.run();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("AdialogLayoutResId", layoutResId);
        outState.putBoolean("AisShowCloseButton", showCloseButton);
        outState.putInt("AleftButtonBackgroundResId", leftButtonBackgroundResId);
        outState.putInt("ArightButtonBackgroundResId", rightButtonBackgroundResId);
        outState.putInt("AcenterButtonBackgroundResId", centerButtonBackgroundResId);
        outState.putInt("AoneButtonBackgroundResId", oneButtonBackgroundResId);
        outState.putStringArrayList("AbuttonTextList", buttonTexts);
        outState.putIntegerArrayList("AbuttonTextResIdList", buttonTextResIds);
        outState.putIntegerArrayList("AbuttonIds", buttonIds);
        outState.putInt("AcustomLayoutResId", customLayoutResId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Each start sizes the window to its content and centres it; onConfigureWindow can change
        // the params before they are applied.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            onConfigureWindow(lp);
            window.setAttributes(lp);
            window.setWindowAnimations(getWindowAnimations());
        }
        super.onStart();
    }

    public void onConfigureWindow(WindowManager.LayoutParams lp) {
    }

    /**
     * Returning true consumes the click before the listener and dismissal.
     */
    public boolean interceptButtonClick(int index) {
        return false;/* 是否拦截从按钮点击，index 为－1 表示关闭按钮 */
    }

    public int getWindowAnimations() {
        return R.style.MocoBaseTheme_BaseDialogAnimation;
    }

    public int getDefaultLayout() {
        return R.layout.com_moco_dialog_base_default;
    }

    public int getDefaultTheme() {
        return R.style.MocoBaseTheme_BaseDialog;
    }

    /**
     * Runs at once when resumed; otherwise queued for onResume.
     */
    public void runWhenResumed(Runnable action) {
        if (isResumed()) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    public BaseDialog setButtonTextResIds(Integer... resIds) {
        // A null varargs array leaves both lists unchanged.
        if (resIds != null) {
            buttonTexts = null;
            // A copy, as putIntegerArrayList needs an ArrayList. Setting ids clears any text list.
            buttonTextResIds = new ArrayList<Integer>(Arrays.asList(resIds));
        }
        return this;
    }

    public BaseDialog setOnButtonClickListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean showByTag(String tag) {
        // Returns false without showing when there is no top activity, when it is not a
        // FragmentActivity, when a BaseActivity has saved its state, or when show throws.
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

    public void bindViews(ViewGroup contentLayout) {
        // Content and buttons are configured from the current fields, so setters take effect only
        // if called before the view is created.
        if (contentAttached) {
            return;
        }
        contentAttached = true;

        Context context = contentLayout.getContext();
        if (customLayoutResId != 0) {
            // The layout must contain the container id when custom content is set; the inflated
            // views are attached to it.
            View.inflate(context, customLayoutResId, (ViewGroup) contentLayout.findViewById(R.id.com_moco_base_dialog_container));
        } else if (customView != null) {
            ((ViewGroup) contentLayout.findViewById(R.id.com_moco_base_dialog_container)).addView(customView);
        }

        // Observing the close button.
        View button = contentLayout.findViewById(R.id.com_moco_base_dialog_button_close);
        if (button != null) {
            if (showCloseButton) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        ViewGroup buttonLayout = (ViewGroup) contentLayout.findViewById(R.id.com_moco_base_dialog_buttons);
        // Without a button bar, buttons stays as it was and button clicks are ignored.
        if (buttonLayout == null) {
            return;
        }
        int buttonNumber = 0;
        // Example: texts [OK, Cancel] give 2; empty texts with resource ids [a] give 1.
        if (buttonTexts != null && buttonTexts.size() > 0) {
            buttonNumber = buttonTexts.size();
        } else if (buttonTextResIds != null) {
            buttonNumber = buttonTextResIds.size();
        }

        if (buttonNumber == 0) {
            buttonLayout.removeAllViews();
            return;
        }

        // Gets existing buttons.
        List<Button> buttonList = new LinkedList<Button>();
        int count = buttonLayout.getChildCount();
        int startIndex = 0;
        // Only direct Button children count as existing buttons; other children stay until a
        // removeAllViews.
        for (int i = 0; i < count; i++) {
            View child = buttonLayout.getChildAt(i);
            if (child instanceof Button) {
                buttonList.add((Button) child);
            }
        }
        int actualButtonCount = buttonList.size();

        // The layout declares no Button, so nothing can be reused and the bar is emptied.
        if (actualButtonCount == 0) {
            buttonLayout.removeAllViews();
            return;
        }

        AttributeSet mainTheme = null;
        AttributeSet rightTheme = null;

        Resources resources = getResources();
        // The parser is opened only after the early returns above and closed at the end of this
        // method.
        XmlResourceParser parser = resources.getLayout(layoutResId);

        if (actualButtonCount > 0) {
            // Reads the button templates and backgrounds declared in the layout.
            View lastButton = buttonList.get(actualButtonCount - 1);
            // Child index of the last Button, compared below with the count of include tags seen.
            int lastButtonIndex = buttonLayout.indexOfChild(lastButton);
            try {
                // Skips to the start tag carrying the button-bar id.
                while (true) {
                    int type = parser.next();
                    if (type == XmlResourceParser.END_DOCUMENT) {
                        break;
                    }
                    if (type == XmlResourceParser.START_TAG) {
                        if (parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                "id", 0) == R.id.com_moco_base_dialog_buttons) {
                            break;
                        }
                    }
                }
                // Scans to the end of the document, so include and space tags after the button bar
                // are read too.
                while (true) {
                    int type = parser.next();
                    if (type == XmlResourceParser.END_DOCUMENT) {
                        break;
                    }
                    if (type == XmlResourceParser.START_TAG
                            && parser.getName().equalsIgnoreCase("include")) {
                        int id = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                "id", 0);
                        int resId = parser.getAttributeResourceValue(null,
                                "layout", 0);
                        if (mainTheme == null) {
                            // The main template is the first include whose ordinal equals the last
                            // button's child index, or the one with the sample id. Example: bar
                            // children [Button, Button] give lastButtonIndex 1, so the second
                            // include is taken.
                            if (startIndex == lastButtonIndex
                                    || id == R.id.com_moco_base_dialog_button_sample) {
                                mainTheme = getLayoutAttributes(resId);
                            }
                            startIndex++;
                        }
                        // The recommend template is used only when exactly one button is
                        // requested.
                        if (rightTheme == null
                                && id == R.id.com_moco_base_dialog_button_recommend) {
                            rightTheme = getLayoutAttributes(resId);
                        }
                    } else if (type == XmlResourceParser.START_TAG
                            && parser.getName().equalsIgnoreCase("space")) {
                        int id = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                "id", 0);
                        // A missing background gives 0, which applyButtonBackground treats as
                        // leaving the background unchanged.
                        int resId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                "background", 0);
                        if (id == R.id.com_moco_base_dialog_first_button_background) {
                            leftButtonBackgroundResId = resId;
                        } else if (id == R.id.com_moco_base_dialog_last_button_background) {
                            rightButtonBackgroundResId = resId;
                        } else if (id == R.id.com_moco_base_dialog_center_button_background) {
                            centerButtonBackgroundResId = resId;
                        } else if (id == R.id.com_moco_base_dialog_one_button_background) {
                            oneButtonBackgroundResId = resId;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Configuring buttons
        int actualIdCount = buttonIds == null ? 0 : buttonIds.size();
        buttons = new LinkedList<Button>();
        // actualButtonCount is always positive here because of the earlier return.
        for (int i = 0; i < buttonNumber && actualButtonCount > 0; i++) {
            Button button1;
            // The single button is always rebuilt from the recommend template, even if the layout
            // already has a Button.
            if (buttonNumber == 1 && rightTheme != null) {
                // Remove the existing button and display the "recommended" button.
                button1 = new Button(context, rightTheme);
                button1.setOnClickListener(this);
                if (buttonTexts != null && buttonTexts.size() > 0) {
                    button1.setText(buttonTexts.get(i));
                } else if (buttonTextResIds != null) {
                    button1.setText(buttonTextResIds.get(i));
                }
                if (i < actualIdCount) {
                    button1.setId(buttonIds.get(i));
                }

                buttonLayout.removeAllViews();
                applyButtonBackground(button1, i, buttonNumber);
                buttons.add(button1);
                buttonLayout.addView(button1, buttonLayout.generateLayoutParams(rightTheme));
            } else if (i < actualButtonCount) {
                // Use existing buttons.
                button1 = buttonList.get(i);
                button1.setOnClickListener(this);
                if (buttonTexts != null && buttonTexts.size() > 0) {
                    button1.setText(buttonTexts.get(i));
                } else if (buttonTextResIds != null) {
                    button1.setText(buttonTextResIds.get(i));
                }
                if (i < actualIdCount) {
                    button1.setId(buttonIds.get(i));
                }
                applyButtonBackground(button1, i, buttonNumber);
                buttons.add(button1);
            } else if (mainTheme != null) {
                // Add the button.
                button1 = new Button(context, mainTheme);
                button1.setOnClickListener(this);
                if (buttonTexts != null && buttonTexts.size() > 0) {
                    button1.setText(buttonTexts.get(i));
                } else if (buttonTextResIds != null) {
                    button1.setText(buttonTextResIds.get(i));
                }
                if (i < actualIdCount) {
                    button1.setId(buttonIds.get(i));
                }
                applyButtonBackground(button1, i, buttonNumber);
                buttons.add(button1);
                buttonLayout.addView(button1, buttonLayout.generateLayoutParams(mainTheme));
            }
        }
        // Redundant buttons
        for (int i = buttonNumber; i < actualButtonCount; i++) {
            buttonLayout.removeView(buttonList.get(i));
        }

        parser.close();
    }

    /**
     * Advances to the first start tag so the returned set reports the attributes of the layout's
     * root element; the set reads from the parser, which is left open for the Button constructor.
     */
    public final AttributeSet getLayoutAttributes(int layoutResId) {
        Resources resources = getResources();
        XmlResourceParser parser = resources.getLayout(layoutResId);
        AttributeSet set = Xml.asAttributeSet(parser);
        try {
            while (true) {
                int type = parser.next();
                if (type == XmlResourceParser.START_TAG
                        || type == XmlResourceParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return set;
    }

    public final void applyButtonBackground(Button button, int index, int count) {
        // Example with count 3: index 0 gets the left background, 1 the center, 2 the right; count
        // 1 uses the one-button background.
        if (count == 1) {
            if (oneButtonBackgroundResId != 0) {
                button.setBackgroundResource(oneButtonBackgroundResId);
            }
        } else if (index == 0) {
            if (leftButtonBackgroundResId != 0) {
                button.setBackgroundResource(leftButtonBackgroundResId);
            }
        } else if (index == count - 1) {
            if (rightButtonBackgroundResId != 0) {
                button.setBackgroundResource(rightButtonBackgroundResId);
            }
        } else {
            if (centerButtonBackgroundResId != 0) {
                button.setBackgroundResource(centerButtonBackgroundResId);
            }
        }
    }

    public interface ButtonListener {

        /**
         * Returns true to keep the dialog open; index -1 stands for the cancel/close button.
         */
        boolean onButtonClick(BaseDialog dialog, int index);
    }
}
