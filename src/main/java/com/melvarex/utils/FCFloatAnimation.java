/*
 * Animation that changes no transformation itself. It maps its interpolated time linearly from
 * m_fStart to m_fEnd and passes each value, tagged with its mode, to the listener.
 */
package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FCFloatAnimation extends Animation 
{
	private	float 						m_fStart;
	private float						m_fEnd;
	private FCFloatAnimationListener	m_oListener;
	/**
	 * Caller-chosen tag returned with every update, so one listener can tell several animations
	 * apart.
	 */
	private int							m_nMode;

	public FCFloatAnimation(FCFloatAnimationListener a_oListener, int a_nMode, float a_fStart, float a_fEnd)
	{
		super();
		m_oListener = a_oListener;
		m_nMode = a_nMode;
		m_fStart = a_fStart;
		m_fEnd = a_fEnd;
	}
	
	public int getMode()
	{
		return m_nMode;
	}
	
	@Override
	protected void applyTransformation(float a_fInterpolatedTime, Transformation a_oT)
	{
		// Start 0 and end 10 at time 0.25 give 2.5.
		float fInterpolatedValue = (m_fEnd - m_fStart) * a_fInterpolatedTime + m_fStart;
		m_oListener.updateAnimation(m_nMode, fInterpolatedValue);
	}
}
