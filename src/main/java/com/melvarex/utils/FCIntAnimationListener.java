/*
 * Callback that receives the int values of an animation together with an int mode.
 */
package com.melvarex.utils;

public interface FCIntAnimationListener
{
	public void updateAnimation(int a_nMode, int a_nValue);
}
