package com.melvarex.mozzo.views;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoPage;

/**
 * View of an activated component, a child of the MozzoMagView. The reader calls layout() in each
 * of its layout passes (the view places itself on its zone), sends it the gestures it accepts
 * while routeEventsToActivated is set (on* return true when consumed), and closes it with
 * reverseEffect(), which removes it from the reader.
 */
public interface MozzoIACView {

	public MozzoIAComponent getComponent();
	
	public MozzoPage getPage();
	
	public void layout();
	
	/** Progress of the entry effect: 1 the cover is fully over the view, 0 it is gone. */
	public void setEffectInterpolation(float factor);
	
	public MozzoBitmap getMasking();
	
	public void setMasking(MozzoBitmap mBmp);
	
	public void reverseEffect();
	
	public void unload();
	
	public boolean acceptScroll();
	
	public boolean acceptDoubleTap();
	
	public boolean acceptSwipe();
	
	public boolean acceptScale();
	
	public boolean acceptTouchUp();
	
	public boolean acceptTouchDown();
	
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	
	public boolean onDoubleTap(float x, float y);
	
	public boolean onScroll(float x, float y, float startX, float startY);
	
	public boolean onSingleTap(float x, float y);
	
	public boolean onScale(float x, float y, float factor);
	
	public boolean onTouchUp();
	
	public boolean onTouchDown(float x, float y);
}
