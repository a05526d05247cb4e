/*
 * Callbacks that FCGestureFilter makes for recognized gestures. Positions are the event
 * coordinates, and swipe directions are its SWIPE_ constants.
 */
package com.melvarex.utils;

public interface FCGestureListener
{
	public void onTouchDown(float a_fX, float a_fY);
	
	public void onTouchUp();
	
	public void onScroll (float a_fDistanceX, float a_fDistanceY, float a_fX, float a_fY);
	
	public void onSwipe(int a_nDirection, float a_fX, float a_fY, float a_fVelocityX, float a_fVelocityY);
	
	public void onDoubleTap(float a_fX, float a_fY);
	
	public void onSingleTap(float a_fX, float a_fY);
	
	public void onScale(float a_fX, float a_fY, float a_fScale);
}
