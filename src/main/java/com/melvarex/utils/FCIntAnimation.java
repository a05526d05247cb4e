/*
 * Integer form of FCFloatAnimation. It maps interpolated time linearly from m_nStart to m_nEnd and
 * sends each value, with its mode, to the listener.
 */
package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FCIntAnimation extends Animation 
{
	private int							m_nStart;
	private int							m_nEnd;
	private FCIntAnimationListener		m_oListener;
	private int							m_nMode;

	public FCIntAnimation(FCIntAnimationListener a_oListener, int a_nMode, int a_nStart, int a_nEnd)
	{
		super();
		m_oListener = a_oListener;
		m_nMode = a_nMode;
		m_nStart = a_nStart;
		m_nEnd = a_nEnd;
	}
	
	public int getMode()
	{
		return m_nMode;
	}
	
	@Override
	protected void applyTransformation(float a_fInterpolatedTime, Transformation a_oT)
	{
		// The product is cast before the start is added, which truncates toward zero. Start 10 and
		// end 0 at time 0.25 give (int)-2.5 = -2, so the value sent is 8.
		int nInterpolatedValue = (int)((m_nEnd - m_nStart) * a_fInterpolatedTime) + m_nStart;
		m_oListener.updateAnimation(m_nMode, nInterpolatedValue);
	}
}
