package app.ui.widget;

import com.gardaro.moco.R;

/**
 * The attribute sets that the widgets read by index, in aapt's id order.
 */
public final class Styleable {

    // 0 border colour, 1 border width, 2 circle, 3 round radius
    public static final int[] RoundImageView = R.styleable.RoundImageView;

    // 0 status bar colour, 1 navigation bar colour
    public static final int[] StatusBarCoordinatorLayout = R.styleable.StatusBarCoordinatorLayout;
}
