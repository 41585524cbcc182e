/*
 * A support-library toolbar whose title, subtitle and navigation text are its own TextViews,
 * inflated from two layouts, and whose title can open a drop-down navigation menu. Each
 * constructor calls initFromAttributes, which inflates those layouts once and picks the theme used
 * by the popup. The text setters find their views on first use through the ensure methods, which
 * apply any appearance or color stored earlier. setNavigationMenuWithSelection stores a list,
 * builds a ListPopupWindow anchored on the title, and shows the selected item as the title. While
 * a menu is set, onDraw paints a triangle marker into the title background; an empty or null list
 * restores the plain title.
 */
package com.facebook.internal.widget;

import android.support.v7.widget.ListPopupWindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DensityUtil;

import com.gardaro.moco.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Toolbar extends android.support.v7.widget.Toolbar {
    /**
     * Guards initFromAttributes so the layouts are inflated and the popup context is set up only
     * once per instance.
     */
    public boolean initialized;
    public int titleTextAppearance;
    public int titleTextColor;
    public int subtitleTextAppearance;
    public int subtitleTextColor;
    public int navigationTitleTextAppearance;
    public int navigationTitleTextColor;
    public int menuGravity;
    /**
     * Index into navigationMenuItems of the item shown as the title, or -1 while no menu is set.
     */
    public int selectedNavigationMenuItem = -1;
    public TextView titleView;
    public TextView subtitleView;
    public TextView navigationTitleView;
    public CharSequence title;
    public CharSequence subtitle;
    public CharSequence navigationTitle;
    public ViewGroup titleContainer;
    /**
     * Content width handed to the popup; it stays WRAP_CONTENT (-2) unless the popup style
     * supplies a value.
     */
    public int popupWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    public ListPopupWindow popupWindow;
    public NavigationMenuAdapter menuAdapter;
    public List<CharSequence> navigationMenuItems;
    public AdapterView.OnItemClickListener navigationMenuItemClickListener;
    /**
     * Themed context used to build the popup, set up in initFromAttributes; the popup is created
     * with it, so a change after the first menu is set has no effect.
     */
    public Context popupContext;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initFromAttributes(context, attrs);
    }

    public Toolbar(Context context) {
        super(context);
        this.initFromAttributes(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initFromAttributes(context, attrs);
    }

    public void initFromAttributes(Context context, AttributeSet attrs) {
        if(!this.initialized) {
            inflate(context, R.layout.com_moco_widget_toolbar_backbtn, this);
            inflate(context, R.layout.com_moco_widget_toolbar_title, this);
            this.initialized = true;
            // A subtitle given in XML reached setSubtitle before these layouts existed, so it is
            // applied now.
            if(this.subtitle != null) {
                this.setSubtitle(this.subtitle);
            }
            // Both theme lookups default to 0, which means the attribute is absent.
            TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{R.attr.tbPopupTheme, R.attr.tbNavigationMenuPopupTheme});
            int popupTheme = array.getResourceId(0, 0);
            if(popupTheme != 0) {
                this.setPopupTheme(popupTheme);
            }

            // Theme choice for the popup: tbNavigationMenuPopupTheme first, then tbPopupTheme, and
            // the view's own context when neither is set.
            int navigationMenuPopupTheme = array.getResourceId(1, 0);
            if(navigationMenuPopupTheme != 0) {
                this.popupContext = new ContextThemeWrapper(this.getContext(), navigationMenuPopupTheme);
            } else if(popupTheme != 0) {
                this.popupContext = new ContextThemeWrapper(this.getContext(), popupTheme);
            } else {
                this.popupContext = this.getContext();
            }

            array.recycle();
            // Resolves the attribute at index 0 as a layout dimension through the popup theme and
            // the listPopupWindowStyle default; when it is absent, popupWidth keeps WRAP_CONTENT.
            TypedArray a = this.popupContext.getTheme().obtainStyledAttributes(attrs, new int[]{android.R.attr.dropDownHorizontalOffset}, R.attr.listPopupWindowStyle, 0);
            this.popupWidth = a.getLayoutDimension(0, this.popupWidth);
            a.recycle();
        }

    }

    /**
     * Finds the title view once and then reuses it; the layouts must already be inflated, because
     * the lookup result is not checked for null.
     */
    public final void ensureTitleView() {
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.tool_bar_title);
            if(this.titleTextAppearance != 0) {
                this.titleView.setTextAppearance(this.getContext(), this.titleTextAppearance);
            }

            if(this.titleTextColor != 0) {
                this.titleView.setTextColor(this.titleTextColor);
            }
        }

    }

    public final void ensureSubtitleView() {
        if(this.subtitleView == null) {
            this.subtitleView = (TextView)this.findViewById(R.id.tool_bar_subtitle);
            // Not found while the superclass constructor runs, before the layouts are inflated.
            if(this.subtitleView == null) {
                return;
            }
            // tbSubtitleSpacing becomes the subtitle's top padding, 0 when unset; the other
            // padding sides are kept.
            TypedArray array = this.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.tbSubtitleSpacing});
            this.subtitleView.setPadding(this.subtitleView.getPaddingLeft(), array.getDimensionPixelSize(0, 0), this.subtitleView.getPaddingRight(), this.subtitleView.getPaddingBottom());
            array.recycle();
            if(this.subtitleTextAppearance != 0) {
                this.subtitleView.setTextAppearance(this.getContext(), this.subtitleTextAppearance);
            }

            if(this.subtitleTextColor != 0) {
                this.subtitleView.setTextColor(this.subtitleTextColor);
            }
        }

    }

    public final void ensureNavigationTitleView() {
        if(this.navigationTitleView == null) {
            this.navigationTitleView = (TextView)this.findViewById(R.id.tool_bar_nav_button_text);
            if(this.navigationTitleTextAppearance != 0) {
                this.navigationTitleView.setTextAppearance(this.getContext(), this.navigationTitleTextAppearance);
            }

            if(this.navigationTitleTextColor != 0) {
                this.navigationTitleView.setTextColor(this.navigationTitleTextColor);
            }
        }

    }

    /**
     * The resource is stored so that ensureTitleView can apply it if the view is not looked up
     * yet.
     */
    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        this.titleTextAppearance = resId;
        if(this.titleView != null) {
            this.titleView.setTextAppearance(context, resId);
        }

    }

    @Override
    public void setSubtitleTextAppearance(Context context, int resId) {
        this.subtitleTextAppearance = resId;
        if(this.subtitleView != null) {
            this.subtitleView.setTextAppearance(context, resId);
        }

    }

    @Override
    public void setTitleTextColor(int color) {
        this.titleTextColor = color;
        if(this.titleView != null) {
            this.titleView.setTextColor(color);
        }

    }

    @Override
    public void setSubtitleTextColor(int color) {
        this.subtitleTextColor = color;
        if(this.subtitleView != null) {
            this.subtitleView.setTextColor(color);
        }

    }

    @Override
    public void setTitle(int resId) {
        this.setTitle(this.getContext().getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.ensureTitleView();
        if(this.titleView != null) {
            // An empty or null title hides the view, so it takes no room in the toolbar.
            if(TextUtils.isEmpty(title)) {
                this.titleView.setText("");
                this.titleView.setVisibility(View.GONE);
            } else {
                this.titleView.setText(title);
                this.titleView.setVisibility(View.VISIBLE);
            }
        }

        // The stored value is what getTitle returns and what is restored when the navigation menu
        // is cleared, even while the view shows a menu item.
        this.title = title;
    }

    @Override
    public CharSequence getTitle() {
        return this.title;
    }

    @Override
    public void setSubtitle(int resId) {
        this.setSubtitle(this.getContext().getText(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.ensureSubtitleView();
        if(this.subtitleView != null) {
            if(TextUtils.isEmpty(subtitle)) {
                this.subtitleView.setText("");
                this.subtitleView.setVisibility(View.GONE);
            } else {
                this.subtitleView.setText(subtitle);
                this.subtitleView.setVisibility(View.VISIBLE);
            }
        }

        this.subtitle = subtitle;
    }

    @Override
    public CharSequence getSubtitle() {
        return this.subtitle;
    }

    /**
     * Same as setting the menu with the first item selected.
     */
    public void setNavigationMenu(List<CharSequence> items) {
        this.setNavigationMenuWithSelection(items, 0);
    }

    public void setNavigationMenuWithSelection(List<CharSequence> items, int selectItemIndex) {
        // Runs before the new list is stored: it finds the title container that
        // updateNavigationMenuItems needs and re-applies any previous list first.
        this.refreshNavigationMenu();
        this.navigationMenuItems = items;
        this.updateNavigationMenuItems(this.navigationMenuItems, selectItemIndex);
    }

    /**
     * Must run before updateNavigationMenuItems is first called, because that method uses
     * titleContainer without looking it up.
     */
    public final void refreshNavigationMenu() {
        if(this.titleContainer == null) {
            this.titleContainer = (ViewGroup)this.findViewById(R.id.tool_bar_title_container);
        }

        if(this.navigationMenuItems != null) {
            // With no prior selection the index is -1, which updateNavigationMenuItems turns into
            // 0.
            this.updateNavigationMenuItems(this.navigationMenuItems, this.selectedNavigationMenuItem);
        }

    }

    public int getSelectedNavigationMenuItem() {
        return this.selectedNavigationMenuItem;
    }

    public void setNavigationMenuItemClickListener(AdapterView.OnItemClickListener onClickListener) {
        this.navigationMenuItemClickListener = onClickListener;
    }

    public void setNavigationTitle(CharSequence title) {
        this.ensureNavigationTitleView();
        if(this.navigationTitleView != null) {
            if(TextUtils.isEmpty(title)) {
                this.navigationTitleView.setText("");
                this.navigationTitleView.setVisibility(View.GONE);
            } else {
                this.navigationTitleView.setText(title);
                // An icon takes precedence over the text label; setNavigationIcon applies the same
                // rule when the icon changes later.
                if(this.getNavigationIcon() != null) {
                    this.navigationTitleView.setVisibility(View.GONE);
                } else {
                    this.navigationTitleView.setVisibility(View.VISIBLE);
                }
            }
        }

        this.navigationTitle = title;
    }

    public void setNavigationTitle(int resId) {
        this.setNavigationTitle(this.getContext().getText(resId));
    }

    public CharSequence getNavigationTitle() {
        return this.navigationTitle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The title's size is known only after layout, so the marker is rebuilt on every draw to
        // match the current width and height.
        this.updateTitleBackground();
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        this.ensureNavigationTitleView();
        super.setNavigationOnClickListener(listener);
        // The text label gets the same listener, so tapping the label works like tapping the
        // navigation button.
        this.navigationTitleView.setOnClickListener(listener);
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        super.setNavigationIcon(icon);
        boolean iconSet = icon != null;
        if(this.navigationTitleView != null) {
            // the navigation title is only shown when there is no navigation icon
            this.navigationTitleView.setVisibility(!TextUtils.isEmpty(this.navigationTitle) && !iconSet?View.VISIBLE:View.GONE);
        }

    }

    public void setNavigationTitleTextColor(int color) {
        this.navigationTitleTextColor = color;
        if(this.navigationTitleView != null) {
            this.navigationTitleView.setTextColor(color);
        }

    }

    // Reads the gravity declared on the root element of the menu item layout.
    private void readMenuGravity() throws IOException, XmlPullParserException {
        XmlResourceParser parser = this.getResources().getLayout(R.layout.com_moco_widget_toolbar_menuitem);

        int type;
        // Skips the prolog, comments and whitespace to reach the root element of the layout.
        do
        {
            type = parser.next();
        }
        while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));

        // Only a LinearLayout root is read; any other root leaves menuGravity at -1, which matches
        // no case in updatePopupGravity.
        if (!parser.getName().equals("LinearLayout"))
        {
            this.menuGravity = -1;
            parser.close();
            return;
        }
        AttributeSet attributeSet = Xml.asAttributeSet(parser);

        // LinearLayout.LayoutParams parses layout_gravity from the root's attributes; gravity
        // stays -1 when the attribute is missing.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.getContext(), attributeSet);

        this.menuGravity = params.gravity;
        parser.close();
    }

    public final void updateNavigationMenuItems(List<CharSequence> items, int selectedItemIndex) {
        // The title view anchors the popup and shows the selection, also before any setTitle.
        this.ensureTitleView();
        // A non-empty list makes the title container a tap target that opens the popup.
        if(items != null && items.size() != 0) {
            this.titleContainer.setClickable(true);
            this.titleContainer.setSoundEffectsEnabled(true);
            this.titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toolbar.this.showPopup();
                }
            });
            // The popup, its listener and its adapter are built only for the first non-empty list
            // and reused afterwards.
            if(this.popupWindow == null) {
                this.popupWindow = new ListPopupWindow(this.popupContext);
                this.popupWindow.setAnchorView(this.titleView);
                this.popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking an item moves the selection, shows the item as the title, and
                        // then calls the caller's listener with the same arguments.
                        Toolbar.this.selectedNavigationMenuItem = position;
                        Toolbar.this.setTitleTextView(Toolbar.this.navigationMenuItems.get(position));
                        // The marker is removed here, and updateTitleBackground paints it again on
                        // the toolbar's next onDraw.
                        Toolbar.this.titleView.setBackgroundDrawable(null);
                        Toolbar.this.dismissPopup();
                        if(Toolbar.this.navigationMenuItemClickListener != null) {
                            Toolbar.this.navigationMenuItemClickListener.onItemClick(parent, view, position, id);
                        }

                    }
                });
                this.menuAdapter = new NavigationMenuAdapter();
                this.popupWindow.setAdapter(this.menuAdapter);
                // Reset before parsing, so any exception from readMenuGravity leaves -1, a value
                // that places no gravity on the popup.
                this.menuGravity = -1;
                try {
                    this.readMenuGravity();
                }catch (Exception e){}
            }

            // Reads the field, not the parameter; setNavigationMenuWithSelection stores the list
            // in the field before this call.
            this.menuAdapter.setItems(this.navigationMenuItems);
            // Out-of-range selections fall back to the first item: for 3 items, index 5 or -1 both
            // give 0.
            if(selectedItemIndex >= 0 && selectedItemIndex < items.size()) {
                this.selectedNavigationMenuItem = selectedItemIndex;
            } else {
                this.selectedNavigationMenuItem = 0;
            }

            this.setTitleTextView(items.get(this.selectedNavigationMenuItem));
            this.updateTitleBackground();
        } else {
            // An empty or null list undoes the menu: the container stops taking taps, the stored
            // title comes back, the popup closes, and the selection and listener are cleared.
            this.titleContainer.setClickable(false);
            this.titleContainer.setSoundEffectsEnabled(false);
            this.titleContainer.setOnClickListener(null);
            this.setTitle(this.title);
            this.dismissPopup();
            this.selectedNavigationMenuItem = -1;
            this.titleView.setBackgroundDrawable(null);
            this.navigationMenuItemClickListener = null;
        }

    }

    /**
     * Unlike setTitle, this changes only the displayed text and leaves the stored title as it is.
     */
    public final void setTitleTextView(CharSequence text) {
        this.titleView.setText(text);
        this.titleView.setVisibility(View.VISIBLE);
    }

    // Draws a small triangle in the bottom-right corner of the title when a navigation menu is set.
    public final void updateTitleBackground() {
        this.ensureTitleView();
        final int width = this.titleView.getWidth();
        final int height = this.titleView.getHeight();
        // Worked example: a 20 px text size gives an 8 px triangle.
        final int triangleSize = (int)(this.titleView.getTextSize() * 0.4F);
        // A view that is not laid out yet (width or height 0), or one with no menu, gets no
        // background.
        if(width >= 1 && height >= 1) {
            if(this.navigationMenuItems != null && this.navigationMenuItems.size() != 0) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                Path path = new Path();
                // For a 120 by 40 title and an 8 px triangle, the path runs (119,31), (119,39),
                // (111,39) and back to (119,31), a right triangle in the bottom-right corner.
                path.moveTo(width - 1, height - triangleSize - 1);
                path.lineTo(width - 1, height - 1);
                path.lineTo(width - triangleSize - 1, height - 1);
                path.lineTo(width - 1, height - triangleSize - 1);
                Paint p = new Paint();
                // The triangle takes the title's default text color, so it matches the text.
                p.setColor(this.titleView.getTextColors().getDefaultColor());
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(path, p);
                BitmapDrawable d = new BitmapDrawable(this.getResources(), bitmap);
                this.titleView.setBackgroundDrawable(d);
                return;
            }
        }

        this.titleView.setBackgroundDrawable(null);
    }

    /**
     * False before any menu has been set, because the popup is created only then.
     */
    public boolean isPopupShowing() {
        return this.popupWindow != null && this.popupWindow.isShowing();
    }

    public void showPopup() {
        if(this.popupWindow == null) {
            return;
        }

        // Has no effect before a menu is set, as the popup is null until then.
        this.popupWindow.setContentWidth(this.popupWidth);
        this.popupWindow.setVerticalOffset(DensityUtil.dpToPx(5.0f));
        // With a fixed positive width the centering offset can be worked out before showing; for
        // WRAP_CONTENT or MATCH_PARENT the gravity is applied after show.
        if(this.popupWidth > 0) {
            this.updatePopupGravity();
        }

        this.popupWindow.show();
        if(this.popupWidth <= 0) {
            this.updatePopupGravity();
        }

        ListView listView = this.popupWindow.getListView();
        listView.setSoundEffectsEnabled(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        if(this.getBackground() != null) {
            // The list gets its own drawable built from the toolbar background's constant state,
            // so it looks the same without sharing a drawable instance.
            listView.setBackgroundDrawable(this.getBackground().getConstantState().newDrawable());
        } else {
            listView.setBackgroundDrawable(null);
        }

    }

    public void dismissPopup() {
        if(this.popupWindow == null) {
            return;
        }

        // Any exception thrown by dismiss is ignored, so clearing the menu or picking an item
        // still finishes.
        try {
            this.popupWindow.dismiss();
        } catch (Exception e){}
    }

    public final void updatePopupGravity() {
        // Only the horizontal gravity bits are used; any other value leaves the popup placement
        // untouched.
        switch(this.menuGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                if(this.popupWidth > 0) {
                    this.popupWindow.setDropDownGravity(Gravity.LEFT);
                    // Centers a fixed-width popup under the title: a 300 px popup and a 100 px
                    // title give an offset of -(150 - 50) = -100.
                    this.popupWindow.setHorizontalOffset(-(this.popupWindow.getWidth() / 2 - this.titleView.getWidth() / 2));
                } else {
                    this.popupWindow.setDropDownGravity(Gravity.CENTER);
                    this.popupWindow.setHorizontalOffset(0);
                }
                break;
            case Gravity.LEFT:
                this.popupWindow.setDropDownGravity(Gravity.LEFT);
                this.popupWindow.setHorizontalOffset(0);
                break;
            case Gravity.RIGHT:
                this.popupWindow.setDropDownGravity(Gravity.RIGHT);
                this.popupWindow.setHorizontalOffset(0);
        }
    }

    /**
     * Shows the menu items, one menuitem layout per row, in the navigation popup.
     */
    public static class NavigationMenuAdapter extends BaseAdapter {
        public List<CharSequence> items = null;

        public NavigationMenuAdapter() {
        }

        public void setItems(List<CharSequence> items) {
            // Keeps its own copy, so later changes to the caller's list do not reach the adapter
            // until setItems runs again.
            this.items = new ArrayList<>(items);
        }

        @Override
        public int getCount() {
            return this.items != null?this.items.size():0;
        }

        @Override
        public Object getItem(int position) {
            return this.items != null?this.items.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            // Row position is used as the id; the ids change whenever the list is replaced, which
            // hasStableIds reports as false.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are and get only their text replaced.
            if(convertView == null) {
                convertView = inflate(parent.getContext(), R.layout.com_moco_widget_toolbar_menuitem, null);
            }

            ((TextView)convertView.findViewById(R.id.tool_bar_nav_menu_item_text)).setText(this.items.get(position));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
