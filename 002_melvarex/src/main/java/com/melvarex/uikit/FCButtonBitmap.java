package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

/**
 * Button drawing a bitmap resource over its whole size, darker when pressed.
 */
public class FCButtonBitmap extends View
{
	private int m_nResId;

	public FCButtonBitmap(Context a_oContext, int a_nResId)
	{
		super(a_oContext);
		m_nResId = a_nResId;
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public void onDraw(Canvas a_oCanvas)
	{
		// -1 is the "no resource" default of FCAdView.CLOSE_RES_ID.
		if (m_nResId == -1) return;
		try
		{
			FCBitmap oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			if (oBmp == null) return;
			ColorMatrixColorFilter oCF = null;
			if (isPressed())
			{
				ColorMatrix oCM = new ColorMatrix();
				oCM.set(new float[] {1f,0f,0f,0f,-50f,
									 0f,1f,0f,0f,-50f,
									 0f,0f,1f,0f,-50f,
									 0f,0f,0f,1f,0f});
				oCF = new ColorMatrixColorFilter(oCM);
			}
			FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oBmp, new RectF(0, 0, oBmp.m_nWidth, oBmp.m_nHeight), new RectF(0, 0, getWidth(), getHeight()), FCHardwareAcc.isHardwareAccelerated(this), oCF);
		}
		catch (FCException e)
		{
		}
	}
}
