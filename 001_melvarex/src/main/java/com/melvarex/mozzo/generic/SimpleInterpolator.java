package com.melvarex.mozzo.generic;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that moves a value from start to end (along its interpolator) over its duration and reports each step
 * to the listener; the view itself is not transformed.
 */
public class SimpleInterpolator extends Animation
{
	private SimpleInterpolatorListener listener;
	private float start;
	private float end;
	
	public SimpleInterpolator(SimpleInterpolatorListener listener, float start, float end)
	{
		this.listener = listener;
		this.start = start;
		this.end = end;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		listener.valueInterpolated(start + (end - start) * interpolatedTime);
	}
}
