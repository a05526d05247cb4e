package com.melvarex.mozzo.generic;

import com.melvarex.utils.FCFloatAnimation;

/**
 * FCFloatAnimation that reports its values to a SimpleInterpolatorListener.
 */
public class SimpleInterpolator extends FCFloatAnimation
{
	public SimpleInterpolator(SimpleInterpolatorListener listener, float start, float end)
	{
		super((mode, value) -> listener.valueInterpolated(value), 0, start, end);
	}
}
