/*
 * Stand-in for Smart AdServer's loader view: a spinning arc in the centre, shown while an ad loads.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public class SASRotatingImageLoader extends View
{
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mArc = new RectF();

	public SASRotatingImageLoader(Context context)
	{
		super(context);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float radius = Math.min(getWidth(), getHeight()) / 10f;
		mPaint.setStrokeWidth(radius / 4);
		mArc.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
		// one turn a second
		canvas.drawArc(mArc, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270, false, mPaint);
		postInvalidateDelayed(40);
	}
}
