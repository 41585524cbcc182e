/*
 * Image view that clips its picture to a rounded rectangle or a circle and can stroke a border
 * along the same shape. Settings come from XML attributes or setters, and each setter rebuilds the
 * mask path, the border path or both. onSizeChanged rebuilds both for the new size. onDraw paints
 * the image into an offscreen layer, draws the mask over it with a Porter-Duff mode, strokes the
 * border, then composites the layer.
 */
package com.facebook.internal.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import app.util.DensityUtil;
import app.ui.widget.Styleable;

public class RoundImageView extends AppCompatImageView{
	public int roundRadius = 0;

	/**
	 * updateClipPath builds this lazily, but only while it is null and roundRadius is non-zero.
	 * Callers set it to null first to force a rebuild, and a zero radius leaves the image
	 * unmasked, even in circle mode.
	 */
	public Path clipPath;
	public boolean circle;
	public Paint clipPaint;
	public Xfermode xfermode;

	public int borderColor;
	public int borderWidth;
	public Paint borderPaint;
	public Path borderPath;

	public RoundImageView(Context context){
		super(context);
		init(context, null, 0, 0);
	}

	public RoundImageView(Context context, @Nullable AttributeSet attrs){
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public RoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}

	public void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes){

		roundRadius = DensityUtil.dpToPx(4, context);

		borderPaint = new Paint();

		borderPaint.setDither(true);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);

		clipPaint = new Paint();
		clipPaint.setAntiAlias(true);

		// From API 28 the mask is transparent with SRC_IN, and updateClipPath gives its path an
		// inverse fill, so it is painted over the area outside the shape. Below 28 the mask is
		// white with DST_IN and is drawn over the shape itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
			clipPaint.setColor(Color.TRANSPARENT);
		}else {
			xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			clipPaint.setColor(Color.WHITE);
		}

		clipPaint.setXfermode(xfermode);

		if (attrs == null)
			return;

		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.RoundImageView, defStyleAttr, defStyleRes);

		roundRadius = a.getDimensionPixelSize(3, roundRadius);
		borderWidth = a.getDimensionPixelSize(1, 0);
		borderColor = a.getColor(0, 0);
		circle = a.getBoolean(2, false);

		a.recycle();
	}

	@Override
	public void onDraw(Canvas canvas){
		// The offscreen layer makes the mask's transfer mode combine only with the image just
		// drawn, not with whatever lies behind the view.
		int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);

		clipPaint.setXfermode(xfermode);

		if (clipPath != null)
			canvas.drawPath(clipPath, clipPaint);

		clipPaint.setXfermode(null);

		if (borderWidth > 0 && borderPath != null)
			canvas.drawPath(borderPath, borderPaint);

		try{
			canvas.restoreToCount(save);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);

		clipPath = null;

		updateClipPath();
		updateBorder();
	}

	public void setBorderColor(int borderColor){
		if (this.borderColor == borderColor)
			return;

		this.borderColor = borderColor;
		updateBorder();
	}

	public void setBorderWidth(int borderWidth){
		if (this.borderWidth == borderWidth)
			return;

		this.borderWidth = borderWidth;
		updateBorder();
	}

	/**
	 * Unlike the other setters, this has no equality check, so every call rebuilds both paths.
	 */
	public void setCircle(boolean circle){
		this.circle = circle;
		updateBorder();
		clipPath = null;
		updateClipPath();
	}

	public void setRoundRadius(int radius){
		if (this.roundRadius == radius)
			return;

		this.roundRadius = radius;
		clipPath = null;
		updateClipPath();
		updateBorder();
	}

	public final void updateBorder(){
		if (borderWidth <= 0)
			return;

		if (borderPath == null)
			borderPath = new Path();

		borderPath.reset();

		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(borderColor);

		// The stroke is centred on the path, so the path is pulled in by half the width. A 100x60
		// view with width 4 gets a circle of radius 30 - 2 = 28, whose outer edge reaches 30.
		// Integer halves round down, so a width of 5 insets by 2.
		if (circle)
			borderPath.addCircle(getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 2 - borderWidth / 2, Path.Direction.CCW);
		else
			borderPath.addRoundRect(new RectF(borderWidth / 2, borderWidth / 2, getWidth() - borderWidth / 2, getHeight() - borderWidth / 2), roundRadius, roundRadius, Path.Direction.CCW);

		invalidate();
	}

	public final void updateClipPath(){
		if (roundRadius != 0 && clipPath == null){
			clipPath = new Path();

			if (circle)
				clipPath.addCircle(getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 2, Path.Direction.CCW);
			else
				clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundRadius, roundRadius, Path.Direction.CCW);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				clipPath.setFillType(Path.FillType.INVERSE_WINDING);
		}

		invalidate();
	}
}
