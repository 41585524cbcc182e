package app.util;

import android.graphics.Color;

public class ColorUtil {

    /**
     * Relative luminance of a color, from 0 to 1.
     */
    public static float getLuminance(int color) {
        // Channels are weighted on raw 0-255 values with no gamma step, so pure white gives 1.0
        // and pure green gives about 0.72.
        return (float) (0.2126 * Color.red(color) / 255
                + 0.7152 * Color.green(color) / 255
                + 0.0722 * Color.blue(color) / 255);
    }
}
