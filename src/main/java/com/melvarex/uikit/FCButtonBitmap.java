package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Button drawing a bitmap resource over its whole size, darker when pressed: a stretchable
 * button without border or text.
 */
public class FCButtonBitmap extends FCButtonStretchable
{
	private int m_nResId;

	public FCButtonBitmap(Context a_oContext, int a_nResId)
	{
		super(a_oContext, "", a_nResId, 0);
		m_nResId = a_nResId;
	}

	@Override
	public void onDraw(Canvas a_oCanvas)
	{
		// -1 is the "no resource" default of FCAdView.CLOSE_RES_ID.
		if (m_nResId != -1) super.onDraw(a_oCanvas);
	}
}
