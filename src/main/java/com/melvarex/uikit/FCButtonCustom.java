package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Bouton heritant de la classe Button nativ,
 * possede une gestion customisé du texte
 * et la définition de la couleur du texte en blanc
 * */
public class FCButtonCustom extends Button
{
	/**
	 * Measured size, cached for drawText.
	 */
	protected int m_nWidth, m_nHeight;
	
	public int m_nMaxWidth;
	/**
	 * Percentage of the button width the text may occupy. It is the divisor in onMeasure, so 0
	 * throws.
	 */
	public int m_nTextRatio;
	
	/**
	 * Construit un bouton avec le texte passé en parametre
	 * */
	public FCButtonCustom(Context a_oContext, String a_sText)
	{
		super(a_oContext);
		
		setText(a_sText);
		
		//on change le drawable système par un qui declenchera
		//le invalidate sur la callback onStateChange
		setBackgroundDrawable(new StateListDrawable()
		{
			@Override
			protected synchronized boolean onStateChange(int[] states)
			{
				postInvalidate();
				return false;
			}
		});
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		m_nMaxWidth = Integer.MAX_VALUE;
		m_nTextRatio = 100;
	}
	
	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec)
	{
		// An exact width is honoured. Otherwise the text size is half the height, and the width is
		// text width * 100 / ratio, capped at m_nMaxWidth. Example: height 80, text 120 px, ratio
		// 80 gives 150x80. An odd height loses a pixel, since 81 becomes 80.
		if(MeasureSpec.getMode(a_nWidthMeasureSpec) == MeasureSpec.EXACTLY)
		{
			super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
		}
		else
		{
			int nTextHeight = MeasureSpec.getSize(a_nHeightMeasureSpec)>>1;
			Paint oTextPaint = new Paint();
			oTextPaint.setAntiAlias(true);
			oTextPaint.setTextSize(nTextHeight);
			int nTextWidth = (int)oTextPaint.measureText(getText().toString());
			
			int nButtonWidth = nTextWidth * 100 / m_nTextRatio;
			
			if(nButtonWidth > m_nMaxWidth)
			{
				nButtonWidth = m_nMaxWidth;
			}
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(nButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nTextHeight<<1, MeasureSpec.EXACTLY));
		}
		
		// Cached after either branch so drawText sees the final size.
		m_nWidth = getMeasuredWidth();
		m_nHeight = getMeasuredHeight();
	}
	
	protected void drawText(Canvas a_oCanvas)
	{
		Paint oTextPaint = new Paint();
		oTextPaint.setColor(Color.WHITE);
		oTextPaint.setAntiAlias(true);
		oTextPaint.setTextSize(m_nHeight>>1);
		
		float fTextWidth = oTextPaint.measureText(getText().toString());
		
		// Text wider than the allowed share is squeezed horizontally. Example: width 200, ratio
		// 80, text 200 gives a scale of 0.8.
		if(fTextWidth > (m_nWidth * m_nTextRatio / 100))
		{
			oTextPaint.setTextScaleX((float)(m_nWidth * m_nTextRatio / 100)/fTextWidth);
		}
		
		//on recupere la bounding box du texte
		Rect oBounds = new Rect();
		oTextPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), oBounds);
		// Centres the text bounding box; the baseline sits half the box height below the middle.
		a_oCanvas.drawText(getText().toString(), (m_nWidth - oBounds.width())>>1, (m_nHeight + oBounds.height())>>1, oTextPaint);
	}
}
