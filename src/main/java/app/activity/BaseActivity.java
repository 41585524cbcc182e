/*
 * Serves as a base screen that wraps a subclass's content in a shared layout holding a toolbar,
 * shadow, division line and custom keyboard container, and registers itself with ActivityStack
 * from its lifecycle callbacks. setContentView first builds that layout once through initViews,
 * then places the subclass content inside the fragment container. The status bar color is passed
 * to the root layout, and its luminance picks dark or light status bar icons through the platform
 * flag or vendor-specific calls. The root layout reports soft-keyboard and virtual-key changes
 * through the listener interfaces, which this class turns into state flags and overridable hooks.
 * Toolbar navigation icon, the right menu button, toolbar visibility and click debouncing are
 * handled here as well.
 */
package app.activity;

import android.support.v7.app.AppCompatActivity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.util.ColorUtil;
import app.util.DeviceUtil;
import app.util.PermissionHelper;

import com.facebook.internal.widget.StatusBarCoordinatorLayout;
import com.gardaro.moco.R;

import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity
	implements View.OnClickListener, StatusBarCoordinatorLayout.SoftKeyboardListener, StatusBarCoordinatorLayout.VirtualKeyListener
{
	/**
	 * Looked up once by reflection in the static block; it stays null where Activity has no such
	 * method, and setStatusBarDarkIconCompat then does nothing.
	 */
	public static Method setStatusBarDarkIconMethod;
	/**
	 * Set in onDestroy and reported by the isDestroyed override, not the framework's own state.
	 */
	public boolean destroyed;
	/**
	 * Zero hides the division line; any other value is both its visibility switch and its
	 * background color.
	 */
	public int divisionLineColor;
	public boolean fitsSystemWindows = true;
	public View fragmentContainer;
	/**
	 * Becomes true when a non-null icon is set; no method in this class sets it back to false.
	 */
	public boolean hasRightButton;
	public CharSequence rightButtonTitle;
	public Drawable rightButtonIcon;
	/**
	 * Re-entry guard: while onKeyboardLayoutChanged runs, hideKeyboardPanel returns at once.
	 */
	public boolean keyboardLayoutInProgress;
	/**
	 * Last positive bottom inset reported by the root layout, reused as the height when the
	 * keyboard animates away.
	 */
	public int keyboardHeight = 0;
    public FrameLayout keyboardContainer;
    public boolean keyboardPanelHidden;
    /**
     * Tracks whether the system keyboard is up, so the change callbacks act only on transitions.
     */
    public boolean keyboardShown;
    public Drawable navigationIcon;
    public CharSequence navigationTitle;
    public View rootView;
    public boolean showNavigationIcon = true;
    public boolean layoutToStatusBar = false;
    public int statusBarColor = 1;
    public boolean resumed;
    /**
     * True from onSaveInstanceState until the next onResume.
     */
    public boolean stateSaved;
    public Toolbar toolbar;
    public View toolbarDivisionLine;
    public View toolbarShadow;
    public boolean toolbarShadowVisible;
    public boolean toolbarVisible = true;
    public int virtualKeyboardColor = 1;

    static
    {
        // Vendor status bar icon API, missing on most systems
        try
        {
            setStatusBarDarkIconMethod = Activity.class.getMethod("setStatusBarDarkIcon", boolean.class);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * With neither a custom icon nor a custom title, a back icon appears only when ActivityStack
     * holds two or more activities, so the first screen gets none. A custom icon beats a custom
     * title, and hiding clears both. Titles need the compat toolbar subclass and are skipped
     * otherwise, and a getBackIconRes of 0 leaves the current icon in place.
     */
    public final void updateNavigationIcon()
    {
        if (toolbar == null)
            return;
        com.facebook.internal.widget.Toolbar compatToolbar = getCompatToolbar();
        if (showNavigationIcon)
        {
            if ((navigationIcon == null) && (navigationTitle == null))
            {
                if (ActivityStack.getInstance().getActivities().size() >= 2)
                {
                    if (getBackIconRes() != 0)
                        toolbar.setNavigationIcon(getBackIconRes());
                    if (compatToolbar != null)
                        compatToolbar.setNavigationTitle("");
                }
                else
                {
                    toolbar.setNavigationIcon(null);
                    if (compatToolbar != null)
                        compatToolbar.setNavigationTitle("");
                }
            }
            else
            {
                if (navigationIcon != null)
                    toolbar.setNavigationIcon(navigationIcon);
                else if (compatToolbar != null)
                    compatToolbar.setNavigationTitle(navigationTitle);
            }
        }
        else
        {
            if (compatToolbar != null)
                compatToolbar.setNavigationTitle(null);
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * The item shows only when hasRightButton is set and there is an icon or a non-empty title; a
     * null item, as before the menu exists, is ignored.
     */
    public final void updateRightButton(MenuItem item)
    {
        if (item == null)
            return;
        if (hasRightButton)
        {
            item.setIcon(rightButtonIcon);
            item.setTitle(rightButtonTitle);
            if ((rightButtonIcon == null) && (TextUtils.isEmpty(rightButtonTitle)))
            {
                item.setVisible(false);
                return;
            }
            item.setVisible(true);
            return;
        }
        item.setVisible(false);
    }

	/**
	 * onSoftKeyboardChanged calls this only on transitions. An opening system keyboard hides the
	 * custom panel, and a closing one re-shows a panel marked hidden. The guard flag surrounds
	 * onKeyboardLayoutChanged so a hook calling hideKeyboardPanel does not recurse, and
	 * onKeyboardStateChanged always fires last.
	 */
	public final void setKeyboardVisible(boolean visible, int height)
	{
		if (visible)
		{
			hideKeyboardPanel();
		}
		else
		{
			if (keyboardPanelHidden)
			{
				keyboardPanelHidden = false;
				keyboardContainer.setVisibility(View.VISIBLE);
				fragmentContainer.requestLayout();
				keyboardLayoutInProgress = true;
				onKeyboardLayoutChanged(true);
				keyboardLayoutInProgress = false;
			}
		}
		onKeyboardStateChanged(visible, height);
	}
	
	/**
	 * Called whenever toolbar visibility changes, so the line disappears together with a collapsed
	 * toolbar.
	 */
	public void updateDivisionLine()
	{
		if (toolbarDivisionLine != null)
		{
			toolbarDivisionLine.setVisibility((this.divisionLineColor != 0) && (this.toolbarVisible) ? View.VISIBLE : View.GONE);
			toolbarDivisionLine.setBackgroundColor(this.divisionLineColor);
		}
	}
	
	
    /**
     * Returns null until the toolbar and its menu exist and the menu holds the item added in
     * onCreateOptionsMenu.
     */
    public final MenuItem findRightButton()
    {
        if ((toolbar != null) && (toolbar.getMenu() != null))
        {
            return toolbar.getMenu().findItem(R.id.com_moco_tool_bar_right_button);
        }
        return null;
    }

    /**
     * False before initViews has found the container.
     */
    public boolean isKeyboardPanelVisibleInternal()
    {
        if (keyboardContainer == null)
            return false;
        return keyboardContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Works through reflection on a vendor window extension; a missing class, field or method
     * lands in the catch and yields false, and true means setExtraFlags was invoked.
     */
    public final boolean setMiuiStatusBarDark(boolean dark)
    {
        Window window = getWindow();
        if (window != null)
        {
            Class<?> clazz = window.getClass();
            try
            {
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                // setExtraFlags(value, mask) is called: passing 0 clears the dark-mode bit, and
                // passing the flag sets it.
                if (dark)
					setExtraFlags.invoke(window, 0, darkModeFlag);
                else
					setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                return true;
            }
            catch (Exception e)
            {
                // Not a MIUI window
            }
        }
        return false;
    }

    /**
     * Default debounce window of 800 milliseconds.
     */
    public static boolean isRepeatClick(View view)
    {
        return isRepeatClick(view, 800L);
    }

    /**
     * Does nothing when the reflective method was not found; a failing call is swallowed.
     */
    public final void setStatusBarDarkIconCompat(boolean dark)
    {
        if (setStatusBarDarkIconMethod != null)
        {
            try
            {
                // The vendor method receives the inverse of dark.
                setStatusBarDarkIconMethod.invoke(this, !dark);
                return;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * A saved state wins over the launch intent, so a restored activity reads "acTitle" only from
     * the bundle; a missing or empty title keeps the current one.
     */
    public final void setTitleFromBundle(Bundle savedInstanceState)
    {
        String title = null;
        if (savedInstanceState != null)
        {
            title = savedInstanceState.getString("acTitle");
        }
        else if (getIntent() != null)
        {
            title = getIntent().getStringExtra("acTitle");
        }
        if (!TextUtils.isEmpty(title))
            setTitle(title);
    }

    /**
     * Shadow shows only when requested and the toolbar is visible.
     */
    public final void updateToolbarShadow()
    {
        if (toolbarShadow != null)
        {
            toolbarShadow.setVisibility((toolbarShadowVisible) && (toolbarVisible) ? View.VISIBLE : View.GONE);
        }
    }
	
	/**
	 * Called with the settled bottom inset. Any positive value refreshes keyboardHeight, but
	 * setKeyboardVisible fires only on a switch between hidden and shown, so a resize from 600 to
	 * 650 just stores 650.
	 */
	@Override
	public final void onSoftKeyboardChanged(StatusBarCoordinatorLayout root, int visibleBottomHeight)
	{
		if (visibleBottomHeight > 0)
		{
			keyboardHeight = visibleBottomHeight;
			if (!keyboardShown)
			{
				keyboardShown = true;
				setKeyboardVisible(true, visibleBottomHeight);
			}
		}
		else
		{
			if (keyboardShown)
			{
				keyboardShown = false;
				setKeyboardVisible(false, 0);
			}
		}
	}

	/**
	 * Passes intermediate heights to onKeyboardAnimate only while the state is about to flip;
	 * closing reports the stored keyboardHeight because the incoming value is already zero or
	 * below.
	 */
	@Override
	public final void onSoftKeyboardChanging(StatusBarCoordinatorLayout root, int visibleBottomHeight)
	{
		if (visibleBottomHeight > 0)
		{
			if (!keyboardShown)
				onKeyboardAnimate(true, visibleBottomHeight);
		}
		else
		{
			if (keyboardShown)
				onKeyboardAnimate(false, keyboardHeight);
		}
	}

	@Override
	public void onVirtualKeyChanged(StatusBarCoordinatorLayout root, int position, int size)
	{
	}
	
	/**
	 * Animates the toolbar's layout height to its full height or to 0 over 300 ms, caching the
	 * full height in a view tag on first use. The flag is stored before the null check, so
	 * initToolbar can apply a value set before the views existed.
	 */
	public void animateToolbarVisibility(boolean value, boolean animate)
	{
		toolbarVisible = value;
		final ViewGroup.LayoutParams params;
		ValueAnimator va;
		
		if (toolbar == null)
			return;
		
		int toolbarHeight;
		
		// The full height is remembered once so the toolbar can be shown again after collapsing
		if (toolbar.getTag(R.id.com_moco_tool_bar_height) == null)
		{
			toolbarHeight = toolbar.getHeight();
			// Before the first layout pass getHeight is 0, so the height declared in the layout
			// params is cached instead.
			if (toolbarHeight == 0)
				toolbarHeight = toolbar.getLayoutParams().height;
			toolbar.setTag(R.id.com_moco_tool_bar_height, toolbarHeight);
		}
		else
		{
			toolbarHeight = (Integer)toolbar.getTag(R.id.com_moco_tool_bar_height);
		}
		updateToolbarShadow();
		updateDivisionLine();
		// Starts from the current measured height, so a collapsed toolbar at 0 grows from 0 to the
		// cached height.
		int initializeValue = toolbar.getHeight();
		params = toolbar.getLayoutParams();
		int endValue = value ? toolbarHeight : 0;
		
		if (!animate)
		{
			params.height = endValue;
			toolbar.setLayoutParams(params);
			return;
		}

		va = ValueAnimator.ofInt(initializeValue, endValue);
		va.setDuration(300);
		va.setInterpolator(new DecelerateInterpolator());
		va.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(
							ValueAnimator va)
					{
						int currentValue = (Integer)va.getAnimatedValue();
						// The same params object is changed and reassigned every frame so
						// setLayoutParams triggers a relayout.
						params.height = currentValue;
						toolbar.setLayoutParams(params);
					}
				});

		va.start();
	}
	
	/**
	 * Hides and empties the custom keyboard container and relayouts the content; it needs
	 * initViews to have run, since both containers are used without checks.
	 */
	public void hideKeyboardPanel()
	{
		if (keyboardLayoutInProgress)
			return;
		keyboardPanelHidden = false;
		keyboardContainer.setVisibility(View.GONE);
		keyboardContainer.removeAllViews();
		fragmentContainer.requestLayout();
		keyboardLayoutInProgress = true;
		onKeyboardLayoutChanged(false);
		keyboardLayoutInProgress = false;
	}
	
	/**
	 * Builds the shell once; the rootView check makes later setContentView calls reuse it.
	 * super.setContentView is required because this class's own setContentView calls back into
	 * initViews. The root must be found before fitsSystemWindows, status bar color and listeners
	 * are applied to it, and initToolbar must run before updateNavigationIcon.
	 */
	public void initViews()
	{
		if (rootView != null)
			return;
		
		super.setContentView(getContentLayoutRes());
		rootView = findViewById(R.id.com_moco_activity_root_view);
		
        setContentFitsSystemWindows(this.fitsSystemWindows);
		
		keyboardContainer = findViewById(R.id.com_moco_activity_custom_keyboard_container);
        keyboardContainer.setVisibility(View.GONE);
		
		initToolbar();
		
        setStatusBarColor(this.statusBarColor);
		
		fragmentContainer = findViewById(R.id.com_moco_activity_fragment_container);
        if ((rootView instanceof StatusBarCoordinatorLayout))
        {
            ((StatusBarCoordinatorLayout)rootView).setOnVirtualKeyChangedListener(this);
            ((StatusBarCoordinatorLayout)rootView).setOnSystemSoftKeyboardStatusListener(this);
            ((StatusBarCoordinatorLayout)rootView).setLayoutToStatusBar(layoutToStatusBar);
        }
        updateNavigationIcon();
	}
	
    /**
     * Returning 0 makes updateNavigationIcon skip setting a back icon.
     */
    public int getBackIconRes()
    {
        return R.mipmap.icon_back;
    }

    /**
     * An overriding layout must provide the ids initViews looks up; the keyboard and fragment
     * containers are used without null checks.
     */
    public int getContentLayoutRes()
    {
        return R.layout.com_moco_activity_base;
    }

    @Override
    public boolean isDestroyed()
    {
        return this.destroyed;
    }

    public boolean isActivityResumed()
    {
        return this.resumed;
    }

    public boolean isStateSaved()
    {
        return this.stateSaved;
    }

    /**
     * Receives only clicks that isRepeatClick did not reject.
     */
    public void onClickView(View view)
    {
    }

    public void onKeyboardAnimate(boolean visible, int height)
    {
    }

    /**
     * panelVisible is true when the custom keyboard container was just shown and false when it was
     * hidden.
     */
    public void onKeyboardLayoutChanged(boolean panelVisible)
    {
    }

    /**
     * Fires after each open or close transition, with height 0 on close.
     */
    public void onKeyboardStateChanged(boolean visible, int height)
    {
    }

    public void onRightButtonClick(MenuItem item)
    {
    }

    /**
     * Return false to keep the activity open when the toolbar home button is pressed.
     */
    public boolean shouldFinishOnHomeUp()
    {
        return true;
    }
	
	/**
	 * Home-as-up is disabled because updateNavigationIcon manages the navigation icon. Visibility,
	 * shadow, line and virtual-key colors are applied here because they may have been set before
	 * these views existed.
	 */
	public void initToolbar()
	{
		this.toolbar = findViewById(R.id.com_moco_activity_tool_bar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setToolbarVisible(toolbarVisible);
		toolbarShadow = findViewById(R.id.com_moco_activity_toolbar_shadow);
		updateToolbarShadow();
		toolbarDivisionLine = findViewById(R.id.com_moco_activity_toolbar_division_line);
		updateDivisionLine();
		
		setVirtualKeyboardColor(this.virtualKeyboardColor);
	}
	
    /**
     * Can be called before initViews; the value is kept and applied once the root view is found,
     * as with the layout and color setters below.
     */
    public void setContentFitsSystemWindows(boolean fitsSystemWindows)
    {
        this.fitsSystemWindows = fitsSystemWindows;
        if (rootView != null)
            rootView.setFitsSystemWindows(this.fitsSystemWindows);
    }

    public void setLayoutToStatusBar(boolean layoutToStatusBar)
    {
        this.layoutToStatusBar = layoutToStatusBar;
        if ((rootView instanceof StatusBarCoordinatorLayout))
            ((StatusBarCoordinatorLayout)rootView).setLayoutToStatusBar(layoutToStatusBar);
    }
	
    /**
     * Back first closes the custom keyboard panel, then an expanded toolbar action view, and only
     * otherwise does the default back handling.
     */
    public void onBackPressed()
    {
        com.facebook.internal.widget.Toolbar compatToolbar = getCompatToolbar();
        if (isKeyboardPanelVisibleInternal())
        {
            hideKeyboardPanel();
            return;
        }
        if (compatToolbar != null)
        {
            if (compatToolbar.hasExpandedActionView())
            {
                compatToolbar.collapseActionView();
                return;
            }
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    public void onClick(View view)
    {
        if (!isRepeatClick(view))
            onClickView(view);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If no soft-input state is specified, the keyboard starts always hidden while the other
        // bits are kept.
        int softInputMode = getWindow().getAttributes().softInputMode;
        if ((softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE) == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
            getWindow().setSoftInputMode(softInputMode | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // resumed is already true here, before onResume runs.
        this.resumed = true;
        // Paired with removal in onDestroy so ActivityStack holds exactly the created, not yet
        // destroyed activities.
        ActivityStack.getInstance().pushActivity(this, savedInstanceState);
        setTitleFromBundle(savedInstanceState);
        // 1 marks a color not set yet; fall back to the theme colors
        if (statusBarColor == 1)
        {
			TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
			statusBarColor = typedArray.getColor(0, Color.BLACK);
			// TypedArray has to be recycled after reading, as the platform requires.
			typedArray.recycle();
		}
		if (virtualKeyboardColor == 1)
		{
			TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
			virtualKeyboardColor = typedArray.getColor(0, Color.BLACK);
			typedArray.recycle();
		}
    }

    /**
     * Adds the right button under a fixed id so findRightButton can locate it later, then styles
     * it from the current fields.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem rightButton = menu.add(0, R.id.com_moco_tool_bar_right_button, 0, null);
        rightButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateRightButton(rightButton);
        return true;
    }

    public void onDestroy()
    {
        this.destroyed = true;
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * The home case has no return, so it falls out of the switch to the finish check; the right
     * button is consumed, and other ids go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.com_moco_tool_bar_right_button:
                onRightButtonClick(item);
                return true;
            case android.R.id.home:
        }
        if (shouldFinishOnHomeUp())
            finish();
        return true;
    }

    public void onPause()
    {
        super.onPause();
        this.resumed = false;
        ActivityStack.getInstance().onActivityPaused(this);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // PermissionHelper's request code is reserved for it, and its results are not passed to
        // the superclass.
        if (requestCode == PermissionHelper.REQUEST_PERMISSION_REQUEST_CODE)
        {
            PermissionHelper.dispatchPermissionResult(permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume()
    {
        super.onResume();
        this.resumed = true;
        this.stateSaved = false;
        // Each return to the foreground makes this activity the top of ActivityStack.
        ActivityStack.getInstance().moveToFront(this);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Set before the superclass saves, so isStateSaved is already true during the save.
        this.stateSaved = true;
        ActivityStack.getInstance().onActivitySaveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    public void onStart()
    {
        super.onStart();
        ActivityStack.getInstance().onActivityStarted(this);
    }

    public void onStop()
    {
        super.onStop();
        ActivityStack.getInstance().onActivityStopped(this);
    }

    public void setContentView(int layoutResId)
    {
        initViews();
        // Inflating with the container as root attaches the layout inside it; every overload puts
        // content in the fragment container, not the window root.
        ViewGroup.inflate(this, layoutResId, (ViewGroup)this.fragmentContainer);
    }

    public void setContentView(View view)
    {
        initViews();
        ((ViewGroup)this.fragmentContainer).addView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        initViews();
        ((ViewGroup)this.fragmentContainer).addView(view, params);
    }

    /**
     * Null when the layout's toolbar is a plain Toolbar, which turns off navigation titles and
     * action-view collapsing.
     */
    public com.facebook.internal.widget.Toolbar getCompatToolbar()
    {
        if ((toolbar instanceof com.facebook.internal.widget.Toolbar))
            return (com.facebook.internal.widget.Toolbar)this.toolbar;
        return null;
    }

    public void setShowNavigationIcon(boolean showNavigationIcon)
    {
        this.showNavigationIcon = showNavigationIcon;
        updateNavigationIcon();
    }

    public void setStatusBarColor(int color)
    {
        setStatusBarColorAndTint(color, true);
    }

    /**
     * The color is kept even before the root exists. With tint on, a luminance above 0.45 counts
     * as light and selects dark icons, so white gives dark icons and black gives light ones.
     */
    public void setStatusBarColorAndTint(int statusBarColor, boolean statusBarTint)
    {
        this.statusBarColor = statusBarColor;
        if ((rootView instanceof StatusBarCoordinatorLayout))
        {
            ((StatusBarCoordinatorLayout)rootView).setStatusBarColor(this.statusBarColor);
        }
        if (!statusBarTint)
            return;
        if (ColorUtil.getLuminance(statusBarColor) > 0.45F)
        {
            setStatusBarDarkMode(true);
            return;
        }
        setStatusBarDarkMode(false);
    }

    /**
     * On API 23 and later only the light-status-bar bit of the decor view flags changes; below
     * that the two vendor paths are tried and other devices are left as they are.
     */
    public void setStatusBarDarkMode(boolean dark)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (DeviceUtil.isMiui())
            {
                setMiuiStatusBarDark(dark);
                return;
            }
            if (DeviceUtil.isMeizu())
            {
                setStatusBarDarkIconCompat(dark);
                return;
            }
        }
        else
        {
            View decorView = getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (dark)
            {
                decorView.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                return;
            }
            decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public void setVirtualKeyboardColor(int color)
    {
        this.virtualKeyboardColor = color;
        if ((rootView instanceof StatusBarCoordinatorLayout))
        {
            ((StatusBarCoordinatorLayout)rootView).setVirtualKeyboardBackgroundColor(this.virtualKeyboardColor);
		}
    }

    /**
     * A null icon does not clear hasRightButton, so a button with a title stays visible.
     */
    public void setRightButtonIcon(Drawable icon)
    {
        this.rightButtonIcon = icon;
        if (this.rightButtonIcon != null)
            this.hasRightButton = true;
        updateRightButton(findRightButton());
    }

    /**
     * Resource id 0 clears the icon.
     */
    public void setRightButtonIconRes(int resId)
    {
        if (resId == 0)
        {
            setRightButtonIcon(null);
            return;
        }
        setRightButtonIcon(getResources().getDrawable(resId));
    }

    public void setToolbarVisible(boolean visible)
    {
        animateToolbarVisibility(visible, false);
    }

    // A click within the interval after the previous one on the same view counts as a repeat
    public static boolean isRepeatClick(View v, long interval)
	{
		// The tag holds the last accepted click time and a repeat does not refresh it: at 800 ms,
		// clicks at 0, 500 and 900 ms give accept, repeat, accept. A null view or an interval
		// below 1 is never a repeat.
		if ((v != null) && (interval >= 1))
		{
			Long lastClickTime = (Long)v.getTag(R.id.com_moco_view_fast_multi_click);
			if ((lastClickTime != null) && (System.currentTimeMillis() - lastClickTime < interval))
			{
				return true;
			}
			else
			{
				v.setTag(R.id.com_moco_view_fast_multi_click, System.currentTimeMillis());
			}
		}
		return false;
	}
}
