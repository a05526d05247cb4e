/*
 * Draws a button from one resource bitmap. With no positive border the whole bitmap is stretched
 * over the view; with one, it is cut into three vertical slices so the left and right edges keep
 * their look while the middle stretches. When the button is pressed a colour filter darkens the
 * image, and drawText then paints the label over it.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonStretchable  extends FCButtonCustom
{
	/**
	 * Resource id passed to FCBitmapManager on every draw.
	 */
	private int	m_nResId;
	/**
	 * Width in bitmap pixels of each fixed edge slice; zero or less stretches the whole bitmap
	 * instead.
	 */
	private int m_nBorder;
	
	public FCButtonStretchable(Context a_oContext, String a_sText, int a_nResId, int a_nBorder) 
	{
		super(a_oContext, a_sText);
		m_nBorder = a_nBorder;
		m_nResId = a_nResId;
	}	

	
	@Override
	public void onDraw(Canvas a_oCanvas)
	{
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		try
		{

			FCBitmap oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			
			ColorFilter oCF = null;
			if (isPressed())
			{
				ColorMatrix oCM = new ColorMatrix();
				// Subtracts 50 from red, green and blue and leaves alpha unchanged, darkening the
				// pressed button.
				oCM.set(new float[] {1f,0f,0f,0f,-50f, 
									 0f,1f,0f,0f,-50f,
									 0f,0f,1f,0f,-50f,
									 0f,0f,0f,1f,0f});
				oCF = new ColorMatrixColorFilter(oCM);
			}
			if (oBmp != null)
			{
				if (m_nBorder > 0)
				{
					// The edge width scales with the ratio of view width to bitmap width. Border
					// 10, bitmap 40 and view 200 give nLeft 50 and nRight 150.
					int nLeft = m_nBorder * m_nWidth / oBmp.m_nWidth;
					int nRight = m_nWidth - (m_nBorder * m_nWidth / oBmp.m_nWidth);
					FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oBmp, new Rect(0, 0, m_nBorder, oBmp.m_nHeight),  new Rect(0, 0, nLeft, m_nHeight), bHardwareAcc, oCF);
					FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oBmp, new Rect(oBmp.m_nWidth - m_nBorder, 0, oBmp.m_nWidth, oBmp.m_nHeight),  new Rect(nRight, 0, m_nWidth, m_nHeight), bHardwareAcc, oCF);
					FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oBmp, new Rect(m_nBorder, 0, oBmp.m_nWidth - m_nBorder, oBmp.m_nHeight),  new Rect(nLeft, 0, nRight, m_nHeight), bHardwareAcc, oCF);
				}
				else
				{
					FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oBmp, new RectF (0, 0, oBmp.m_nWidth, oBmp.m_nHeight), new RectF (0, 0, m_nWidth, m_nHeight), bHardwareAcc, oCF);
				}
				// The label is drawn only when the bitmap was found, and an FCException skips
				// drawing altogether.
				drawText(a_oCanvas);
			}
		} 
		catch (FCException e) 
		{
		}
	}
}
