/*
 * Keeps drawing out of a rounded rectangle over an anchor view, leaving a hole there. attachTo
 * stores the anchor and radius, rebuildClipPath turns the anchor's window position and size into
 * the path, and draw clips each frame to it.
 */
package app.ui.spotlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpotlightView extends View {

	public Path clipPath;

	public int radius;
	public View anchorView;

	public SpotlightView(Context context){
		super(context);
		init(context, null);
	}

	@Override
	public void draw(Canvas canvas){
		if (clipPath != null){
			int count = canvas.save();
			canvas.clipPath(clipPath);

			super.draw(canvas);

			canvas.restoreToCount(count);
		}else {
			super.draw(canvas);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		rebuildClipPath();
	}

	public final void init(Context context, AttributeSet attrs){
		clipPath = new Path();
		// inverse fill: drawing is clipped to everything outside the anchor's rounded rect
		clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		setWillNotDraw(false);
	}

	public void attachTo(View anchorView, int radius){
		this.anchorView = anchorView;
		this.radius = radius;
		// The rebuild runs 100 ms later on the UI thread, so it reads the anchor's position and
		// size as they are at that moment.
		postDelayed(new Runnable(){
			@Override
			public void run(){
				rebuildClipPath();
			}
		}, 100);
	}

	public final void rebuildClipPath(){
		if (anchorView == null)
			return;

		clipPath.reset();

		int[] loc = new int[2];
		anchorView.getLocationInWindow(loc);
		// Window coordinates are used as they are, so the hole sits over the anchor only when this
		// view's own origin is at the window's origin.
		clipPath.addRoundRect(new RectF(loc[0], loc[1], loc[0] + anchorView.getWidth(), loc[1] + anchorView.getHeight()), radius, radius, Path.Direction.CW);

		invalidate();
	}
}
