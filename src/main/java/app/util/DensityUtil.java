/*
 * Converts dp to pixels by the display density, taken from the application's resources or a given
 * context, rounding to nearest for positive values.
 */
package app.util;

import android.content.Context;

import com.gardaro.moco.app.MApplication;

public class DensityUtil {

	public static int dpToPx(float dp) {
		// At density 2.75, 10 dp gives 27.5 + 0.5 = 28.
		return (int) (dp * getDensity() + 0.5f);
	}

	public static int dpToPx(float dp, Context context) {
		return (int) (dp * getDensity(context) + 0.5f);
	}

	public static float getDensity() {
		return MApplication.getInstance().getResources().getDisplayMetrics().density;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
