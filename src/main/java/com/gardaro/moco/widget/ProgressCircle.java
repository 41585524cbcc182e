/*
 * A ProgressBar subclass that adds no behaviour and only passes its inflation arguments to the
 * parent.
 */
package com.gardaro.moco.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The preview's circular progress view.
 */
public class ProgressCircle extends ProgressBar {

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
