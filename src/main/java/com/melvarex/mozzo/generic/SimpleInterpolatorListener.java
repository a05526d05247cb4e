package com.melvarex.mozzo.generic;

/**
 * Receives the values of a SimpleInterpolator, on the UI thread while the animated view draws.
 */
public interface SimpleInterpolatorListener
{
	public void valueInterpolated(float value);
}
