/*
 * Callback that receives the float values of an animation together with an int mode.
 */
package com.melvarex.utils;

public interface FCFloatAnimationListener
{
	public void updateAnimation(int a_nMode, float a_fValue);
}
