package com.melvarex.mozzo.generic;

import com.melvarex.fcad.FCAd;

/**
 * The ad interstitial shown at start; opens theClass (set by SplashScreen) when the campaign ends.
 */
public class GenericAd extends FCAd
{
	public static Class<?> theClass;

	@Override
	public Class<?> getNextActivityClass()
	{
		return theClass;
	}
}
