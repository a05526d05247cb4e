package com.melvarex.mozzo;

import android.view.View;

/**
 * A panel shown over the reader (Favoris). The controller measures and lays it out over itself and
 * hands it the gestures first: a true result means the gesture is consumed. Coordinates are those
 * of the screen; onScroll gets the distances first, then the start of the gesture.
 */
public interface MozzoCmptOverController
{
	public void layout(MozzoReaderController controller);
	
	public void measure(MozzoReaderController controller, int width, int height);
	
	public void destroy();
	
	public View getView();
	
	public boolean onDoubleTap(float x, float y);
	
	public boolean onScale(float x, float y, float factor);
	
	public boolean onScroll(float distanceX, float distanceY, float x, float y);
	
	public boolean onSingleTap(float x, float y);
	
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
}
