/*
 * Coordinator layout that, when inflated from XML in an activity, makes the window draw behind the
 * status and navigation bars and then paints its own coloured strips where those bars sit. While
 * content is meant to sit behind the status bar, inset handling subtracts the status bar height
 * from the top inset so children are not pushed down. Each layout re-measures the navigation bar
 * from the display sizes into virtualKeySize, derives the soft keyboard height from the bottom
 * inset, and reports both to optional listeners. onDraw reads the same virtualKeySize to place the
 * navigation strip.
 */
package com.facebook.internal.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.util.DensityUtil;
import app.ui.widget.Styleable;

public class StatusBarCoordinatorLayout extends CoordinatorLayout{
	public Paint statusBarPaint;
	/**
	 * This is set only in init after attributes are read, so a layout built in code keeps 0 and
	 * the inset adjustments subtract nothing.
	 */
	public int statusBarHeight;
	/**
	 * Holds the navigation bar size as (right width, bottom height). It starts at (-1,-1), and
	 * measured sizes are clamped to 0 or more, so the first check in updateVirtualKeySize counts
	 * as a change.
	 */
	public Point virtualKeySize = new Point(-1, -1);
	public Paint virtualKeyboardPaint;
	public VirtualKeyListener virtualKeyListener;
	public SoftKeyboardListener softKeyboardListener;
	public boolean windowFloating;
	public boolean layoutToStatusBar;
	/**
	 * Stores the keyboard height from the previous layout. -1 makes the first layout count as a
	 * change, because computed heights are never negative.
	 */
	public int lastLayoutInset = -1;

	public StatusBarCoordinatorLayout(Context context){
		super(context);
		init(context, null, 0);
	}

	public StatusBarCoordinatorLayout(Context context, @Nullable AttributeSet attrs){
		super(context, attrs);
		init(context, attrs, 0);
	}

	public StatusBarCoordinatorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	private Rect getSystemWindowInsets(){
		if (!getFitsSystemWindows())
			return new Rect(0, 0, 0, 0);

		WindowInsetsCompat insets = getLastWindowInsets();
		// No insets stored yet counts as none.
		if (insets == null)
			return new Rect(0, 0, 0, 0);

		return new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public WindowInsets dispatchApplyWindowInsets(WindowInsets insets){
		if (!getFitsSystemWindows()){
			return super.dispatchApplyWindowInsets(insets);
		}

		// Example: a top inset of 63 with statusBarHeight 63 becomes 0, so fitted children start
		// at the very top.
		if (isLayoutBehindStatusBar() && insets.getSystemWindowInsetTop() > 0){
			insets = insets.replaceSystemWindowInsets(
					insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop() - statusBarHeight,
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()
			);
		}

		return super.dispatchApplyWindowInsets(insets);
	}

	@Override
	public boolean fitSystemWindows(Rect insets){
		if (!getFitsSystemWindows())
			return super.fitSystemWindows(insets);

		// Makes the same adjustment for the older inset path by changing the passed Rect in place.
		if (isLayoutBehindStatusBar() && insets.top > 0){
			insets.top -= statusBarHeight;
		}

		return super.fitSystemWindows(insets);
	}

	public final void updateVirtualKeySize(){
		Point lastSize = getVirtualKeySize();
		// Listeners and redraws run only when the measured size differs from the stored one. A
		// bottom bar takes precedence over a right bar when both are non-zero.
		if (!lastSize.equals(virtualKeySize)){
			virtualKeySize.set(lastSize.x, lastSize.y);

			if (virtualKeyListener != null){
				if (virtualKeySize.y > 0){
					virtualKeyListener.onVirtualKeyChanged(this, 1, virtualKeySize.y);
				}else {
					if (virtualKeySize.x > 0){
						virtualKeyListener.onVirtualKeyChanged(this, 2, virtualKeySize.x);
					}else {
						virtualKeyListener.onVirtualKeyChanged(this, 0, 0);
					}
				}
			}

			if (isLayoutBehindStatusBar() && getFitsSystemWindows()){
				if (virtualKeySize.y > 0){
					setWillNotDraw(false);
					invalidate(0, getHeight() - virtualKeySize.y, getWidth(), getHeight());
				}else {
					if (virtualKeySize.x > 0){
						setWillNotDraw(false);
						invalidate(getWidth() - virtualKeySize.x, 0, getWidth(), getHeight());
					}
				}
			}
		}
	}

	public int getActivityContentHeight(){
		WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// Example: a 1920 px display height with a 63 px status bar gives 1857. A fullscreen
		// window gets the full height, and an overlaid status bar uses the stored top inset
		// instead of the resource height.
		if (isWindowFullscreen())
			return dm.heightPixels;
		else
			return isStatusBarOverlaid() ? (dm.heightPixels - getSystemWindowInsets().top) : (dm.heightPixels - getStatusBarHeight());
	}

	public int getStatusBarColor(){
		return statusBarPaint.getColor();
	}

	public int getStatusBarHeight(){
		int defaultHeight = DensityUtil.dpToPx(20, getContext());
		// Looks up the platform's own status bar dimension by name and falls back to 20 dp if it
		// is missing.
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : defaultHeight;
	}

	public Point getVirtualKeySize(){
		WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics dmScreen = new DisplayMetrics(); // visible size
		display.getMetrics(dmScreen);

		DisplayMetrics dmReal = new DisplayMetrics(); // real size
		display.getRealMetrics(dmReal);

		// Example: real 1080x1920 against visible 1080x1794 gives (0, 126), a 126 px bar at the
		// bottom. Negative differences are clamped to 0.
		int x = dmReal.widthPixels - dmScreen.widthPixels;
		int y = dmReal.heightPixels - dmScreen.heightPixels;

		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;

		return new Point(x, y);
	}

	public boolean isWindowFullscreen(){
		// The context is cast to Activity, so calling this with any other context throws
		// ClassCastException. isStatusBarOverlaid does the same cast.
		return (((Activity) getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public boolean isLayoutBehindStatusBar(){
		// Returns true when requested through setLayoutToStatusBar, or when the window currently
		// hides the status bar.
		boolean fullscreen = (getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
		return layoutToStatusBar || fullscreen;
	}

	public boolean isStatusBarOverlaid(){
		int flags = ((Activity) getContext()).getWindow().getAttributes().flags;
		int uiFlags = ((Activity) getContext()).getWindow().getDecorView().getSystemUiVisibility();

		return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0 || (uiFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
	}

	@Override
	public void onDraw(Canvas canvas){
		Rect inset = getSystemWindowInsets();
		int height = getHeight();
		int width = getWidth();

		// The status strip is painted only while content stays below the bar. A background
		// drawable set on the base layout is drawn instead of the plain colour, and floating
		// windows get no plain strip.
		if (!isLayoutBehindStatusBar() && getFitsSystemWindows()){
			if (getStatusBarBackground() != null){
				super.onDraw(canvas);
			}else {
				if (inset.top > 0 && !windowFloating){
					canvas.drawRect(0, 0, width, inset.top, statusBarPaint);
				}
			}
		}

		// The navigation strip is drawn only when the insets report a bottom or right edge, using
		// the stored virtualKeySize and preferring a bottom bar over a right one.
		if (inset.bottom > 0 || inset.right > 0){
			if (virtualKeySize.y > 0){
				canvas.drawRect(0, height - virtualKeySize.y, width, height, virtualKeyboardPaint);
			}else {
				if (virtualKeySize.x > 0){
					canvas.drawRect(width - virtualKeySize.x, 0, width, height, virtualKeyboardPaint);
				}
			}
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
		// Example: a bottom inset of 900 with a 126 px navigation bar gives a keyboard height of
		// 774. With no keyboard showing, the result clamps to 0.
		int inset = computeBottomInset(l, t, r, b);

		// Changing fires before the children are laid out and Changed fires after, both only when
		// the height differs from the last layout. lastLayoutInset updates even without a
		// listener, so a listener set later hears only later changes.
		if (inset != lastLayoutInset && softKeyboardListener != null){
			softKeyboardListener.onSoftKeyboardChanging(this, inset);
		}

		super.onLayout(changed, l, t, r, b);

		if (inset != lastLayoutInset && softKeyboardListener != null){
			softKeyboardListener.onSoftKeyboardChanged(this, inset);
		}

		lastLayoutInset = inset;
	}

	public void setLayoutToStatusBar(boolean layoutToStatusBar){
		if (layoutToStatusBar == this.layoutToStatusBar)
			return;

		this.layoutToStatusBar = layoutToStatusBar;

		// Re-requesting insets makes dispatchApplyWindowInsets, or fitSystemWindows up to KitKat,
		// run again with the new flag.
		if (getFitsSystemWindows()){
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
				requestFitSystemWindows();
			else
				requestApplyInsets();
		}
	}

	public void setOnSystemSoftKeyboardStatusListener(SoftKeyboardListener softKeyboardListener){
		this.softKeyboardListener = softKeyboardListener;
	}

	public void setOnVirtualKeyChangedListener(VirtualKeyListener listener){
		virtualKeyListener = listener;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom){
		super.setPadding(left, top, right, bottom);
	}

	public void setStatusBarColor(int statusBarBackground){
		statusBarPaint.setColor(statusBarBackground);
		invalidate(0, 0, getWidth(), getPaddingTop());
	}

	public void setStatusBarColorRes(int statusBarBackgroundRes){
		statusBarPaint.setColor(getContext().getResources().getColor(statusBarBackgroundRes));
		invalidate(0, 0, getWidth(), getPaddingTop());
	}

	public void setVirtualKeyboardBackgroundColor(int color){
		virtualKeyboardPaint.setColor(color);
		invalidate();
	}

	public void setVirtualKeyboardBackgroundRes(int res){
		virtualKeyboardPaint.setColor(getContext().getResources().getColor(res));
		invalidate();
	}

	public final void init(Context context, @Nullable AttributeSet attrs, int defStyle){
		statusBarPaint = new Paint();
		statusBarPaint.setColor(Color.TRANSPARENT);

		virtualKeyboardPaint = new Paint();
		virtualKeyboardPaint.setColor(Color.TRANSPARENT);

		setWillNotDraw(false);

		TypedArray theme = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
		windowFloating = theme.getBoolean(0, false);
		theme.recycle();

		// Returning here when no attributes are given also skips the layout listener and the
		// window setup below.
		if (attrs == null)
			return;

		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.StatusBarCoordinatorLayout, defStyle, defStyle);

		// Index 0 is the status strip colour and index 1 the navigation strip colour, and both
		// default to transparent.
		setStatusBarColor(a.getColor(0, Color.TRANSPARENT));
		setVirtualKeyboardBackgroundColor(a.getColor(1, Color.TRANSPARENT));

		statusBarHeight = getStatusBarHeight();

		a.recycle();

		// Runs after each layout change only to refresh virtualKeySize and notify the virtual key
		// listener. The returned height is dropped.
		addOnLayoutChangeListener(new OnLayoutChangeListener(){
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
				computeBottomInset(left, top, right, bottom);
			}
		});

		if (!(context instanceof Activity))
			return;

		Window window = ((Activity) context).getWindow();

		// From Lollipop, the translucent flags are cleared, layout flags let content run under
		// both bars, and both bars are made transparent. On KitKat the translucent flags are set
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			// keep only the light status bar flag from the current decor flags
			int flags = (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			window.getDecorView().setSystemUiVisibility(flags);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	public final int computeBottomInset(int l, int t, int r, int b){
		// Refreshes virtualKeySize first so that the subtraction uses the current navigation bar
		// size.
		updateVirtualKeySize();
		Rect inset = getSystemWindowInsets();
		return (inset.bottom - virtualKeySize.y) < 0 ? 0 : (inset.bottom - virtualKeySize.y);
	}

	public interface SoftKeyboardListener{
		void onSoftKeyboardChanged(StatusBarCoordinatorLayout view, int size);

		void onSoftKeyboardChanging(StatusBarCoordinatorLayout view, int size);
	}

	public interface VirtualKeyListener{
		// position: 0 = none, 1 = bottom, 2 = right
		void onVirtualKeyChanged(StatusBarCoordinatorLayout view, int position, int size);
	}
}
