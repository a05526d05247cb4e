package com.melvarex.mozzo.views;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoPage;

/**
 * View of an activated component, a child of the MozzoMagView. The reader calls layout() in each
 * of its layout passes (the view places itself on its zone), sends it the gestures it accepts
 * while routeEventsToActivated is set (on* return true when consumed), and closes it with
 * reverseEffect(), which removes it from the reader. By default a view has no entry effect, no mask,
 * nothing to unload, and takes no gesture.
 */
public interface MozzoIACView {

	public MozzoIAComponent getComponent();
	
	public MozzoPage getPage();
	
	public void layout();
	
	/** Progress of the entry effect: 1 the cover is fully over the view, 0 it is gone. */
	public default void setEffectInterpolation(float factor) { }
	
	public default MozzoBitmap getMasking() { return null; }
	
	public default void setMasking(MozzoBitmap mBmp) { }
	
	public void reverseEffect();
	
	public default void unload() { }
	
	public default boolean acceptScroll() { return false; }
	
	public default boolean acceptDoubleTap() { return false; }
	
	public default boolean acceptSwipe() { return false; }
	
	public default boolean acceptScale() { return false; }
	
	public default boolean acceptTouchUp() { return false; }
	
	public default boolean acceptTouchDown() { return false; }
	
	public default boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) { return false; }
	
	public default boolean onDoubleTap(float x, float y) { return false; }
	
	public default boolean onScroll(float distanceX, float distanceY, float startX, float startY) { return false; }
	
	public default boolean onSingleTap(float x, float y) { return false; }
	
	public default boolean onScale(float x, float y, float factor) { return false; }
	
	public default boolean onTouchUp() { return false; }
	
	public default boolean onTouchDown(float x, float y) { return false; }
}
