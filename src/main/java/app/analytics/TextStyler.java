package app.analytics;

import android.view.View;
import android.widget.TextView;

/**
 * Gives an offer's text its emphasis.
 */
public class TextStyler {

    /**
     * The view must be a TextView, or the cast throws.
     */
    public static void applyStyle(View view) {
        ((TextView) view).getPaint().setFakeBoldText(true);
    }
}
