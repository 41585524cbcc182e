/*
 * Paints a TextView's glyphs with a horizontal linear gradient that spans the view's current
 * width. The shader is rebuilt whenever the colours or the size change.
 */
package com.gardaro.moco.widget;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is painted with a left-to-right gradient of the given colours.
 */
public class GradientColorTextView extends TextView {

    public int[] colors;

    public GradientColorTextView(Context context) {
        super(context);
    }

    public GradientColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        updateShader();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    public final void updateShader() {
        // Before layout the width is 0 and no gradient can span it. onSizeChanged calls back here
        // once the width is known.
        if (colors == null || getWidth() == 0) {
            return;
        }
        // Null positions spread the colours evenly, and CLAMP keeps the end colours past the
        // edges.
        getPaint().setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
        invalidate();
    }
}
