/*
 * Holds one carousel item's angle together with the 3D origin, perspective ratio and screen
 * rectangle that FCCarroussel writes in computePositions. Subclasses supply its bitmap, drawing
 * before and after it, and the action when it is tapped.
 */
package com.melvarex.carroussel;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapLoadListener;

public abstract class FCCarrousselEntry
{
	public FCCarroussel m_oCarroussel = null;
	
	public float m_fOrgX;
	public float m_fOrgY;
	public float m_fOrgZ;

	public int m_nDegree;
	public float m_fSizeRatio;
	
	public float m_fScreenX;
	public float m_fScreenY;
	
	public float m_fOriginalSize;
	
	public RectF m_oDstRect;
	
	/**
	 * m_oDstRect is null until the carousel has computed positions, so this must not be called
	 * before then.
	 */
	public boolean contains(int x, int y)
	{
		return m_oDstRect.contains(x, y);
	}

    public abstract FCBitmap provideBitmap(FCBitmapLoadListener a_oListener);
    public abstract void preAdditionnalDraw(Canvas a_oCanvas, boolean a_bHardwareAccelerated);
    public abstract void postAdditionnalDraw(Canvas a_oCanvas, boolean a_bHardwareAccelerated);
    public abstract void onTap();
}
