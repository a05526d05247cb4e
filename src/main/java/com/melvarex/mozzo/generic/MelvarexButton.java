package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.uikit.FCButtonCustom;

/**
 * Button with a rounded gradient background (color1 to color2, pressColor1 to pressColor2 when
 * pressed), an optional shadow below it, an optional icon on the left and its text. Measured like
 * FCButtonCustom (text at half the height), plus the icon, a square of the height.
 */
public class MelvarexButton extends FCButtonCustom
{
	public int color1 = 0xFF555555;
	public int color2 = 0xFF222222;
	public int pressColor1 = 0xFF222222;
	public int pressColor2 = 0xFF000000;
	public boolean shadow = true;
	public int shadowColor1 = 0x80000000;
	public int shadowColor2 = 0x20000000;
	public int textColor = 0xFFFFFFFF;
	
	private int resIcon = 0;
	private boolean background = true;
	
	public MelvarexButton(Context context)
	{
		super(context, "");
	}
	
	/**
	 * Shows the drawable resId at the left; withBackground false leaves only the icon and the text.
	 */
	public void setResIcon(int resId, boolean withBackground)
	{
		resIcon = resId;
		background = withBackground;
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
		{
			int h = getMeasuredHeight();
			int w = getMeasuredWidth() + (resIcon != 0 ? h : 0);
			// Text gets a quarter of the height as margin on each side.
			if (getText().length() > 0)
				w += h >> 1;
			setMeasuredDimension(w, h);
			m_nWidth = w;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// The text view scrolls its own text when it overflows; this drawing ignores that scroll.
		canvas.translate(getScrollX(), getScrollY());
		int w = getWidth();
		int h = getHeight();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		if (background)
		{
			float radius = h / 4f;
			int bottom = shadow ? h - 3 : h;
			if (shadow)
			{
				paint.setShader(new LinearGradient(0, 3, 0, h, shadowColor1, shadowColor2, Shader.TileMode.CLAMP));
				canvas.drawRoundRect(new RectF(0, 3, w, h), radius, radius, paint);
			}
			paint.setShader(new LinearGradient(0, 0, 0, bottom, isPressed() ? pressColor1 : color1, isPressed() ? pressColor2 : color2, Shader.TileMode.CLAMP));
			canvas.drawRoundRect(new RectF(0, 0, w, bottom), radius, radius, paint);
			paint.setShader(null);
		}
		
		int x = 0;
		if (resIcon != 0)
		{
			MozzoBitmap icon = MozzoBitmapManager.instance.getFromResources(resIcon);
			if (icon != null)
			{
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				paint.setAlpha(isPressed() ? 160 : 255);
				canvas.drawBitmap(icon.bmp, new Rect(0, 0, icon.width, icon.height), new Rect(0, 0, h, h), paint);
				icon.lock = false;
				paint.setAlpha(255);
			}
			x = h;
		}
		
		String text = getText().toString();
		if (text.length() > 0)
		{
			paint.setColor(textColor);
			paint.setTextSize(h >> 1);
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			canvas.drawText(text, x + ((w - x - bounds.width()) >> 1), (h + bounds.height()) >> 1, paint);
		}
	}
}
