/*
 * Turns raw touch events into swipe, scroll, tap, double-tap and pinch callbacks on an
 * FCGestureListener. The owner feeds each event to onTouchEvent, which hands two-finger events to
 * a ScaleGestureDetector and all others to a GestureDetector whose callbacks are this class.
 * Depending on the mode, the event's action is then rewritten in place, so code handling the same
 * event afterwards may see it cancelled. A confirmed single tap is re-dispatched through the
 * activity under a private action code.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class FCGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	
	public final static int SWIPE_UP = 1;
	public final static int SWIPE_DOWN = 2;
	public final static int SWIPE_LEFT = 3;
	public final static int SWIPE_RIGHT = 4;

	/**
	 * Transparent mode leaves events untouched, solid mode cancels every one, and dynamic mode
	 * cancels only those the gesture detector consumed.
	 */
	public final static int MODE_TRANSPARENT = 0;
	public final static int MODE_SOLID = 1;
	public final static int MODE_DYNAMIC = 2;
	
	private final static int ACTION_FAKE = 13; // there are no events with this ID

	/**
	 * Swipe thresholds use the same units as the event coordinates and the fling velocities.
	 */
	private int m_nSwipeMinDistance = 100;
	private int m_nSwipeMaxDistance = 500;
	private int m_nSwipeMinVelocity = 75;
	private int m_nMode = MODE_DYNAMIC;
	/**
	 * Calling setEnabled(false) makes onTouchEvent ignore every event.
	 */
	private boolean m_bRunning = true;

	private Activity				m_oContext;
	private FCGestureListener 		m_oListener;
	
	private GestureDetector 		m_oGestureDetector;
	private ScaleGestureDetector	m_oScaleGestureDetector;

	
	public FCGestureFilter(Activity a_oContext, FCGestureListener a_oListener) 
	{
		m_oContext = a_oContext;
		m_oListener = a_oListener;
		
		m_oGestureDetector = new GestureDetector(a_oContext, this);
		m_oScaleGestureDetector = new ScaleGestureDetector (a_oContext, this);
	}

	public void onTouchEvent(MotionEvent a_oEvent)
	{
		if (!m_bRunning) 
			return;
		
		// Two-finger events reach only the scale detector and are never rewritten.
		if (a_oEvent.getPointerCount() == 2)
		{
			m_oScaleGestureDetector.onTouchEvent(a_oEvent);
		}
		else
		{
			boolean bResult = m_oGestureDetector.onTouchEvent(a_oEvent);
		
			if (m_nMode == MODE_SOLID)
			{
				a_oEvent.setAction(MotionEvent.ACTION_CANCEL);
			}
			else if (m_nMode == MODE_DYNAMIC) 
			{
				if (a_oEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					m_oListener.onTouchDown(a_oEvent.getX(), a_oEvent.getY());
				}
				// If the activity routes a tap re-dispatched by onSingleTapConfirmed back to this
				// method, it arrives tagged ACTION_FAKE and leaves as ACTION_UP.
				if (a_oEvent.getAction() == ACTION_FAKE)
				{
					a_oEvent.setAction(MotionEvent.ACTION_UP);
				}
				else if (bResult)
				{
					// An event the detector reports as handled, such as an accepted fling or a
					// double-tap event, is cancelled and does not reach onTouchUp.
					a_oEvent.setAction(MotionEvent.ACTION_CANCEL);
				} 
				else if (a_oEvent.getAction() == MotionEvent.ACTION_UP)
				{
					m_oListener.onTouchUp();
				}
			}
		}
	}
	
	public void setMode (int a_nMode) 
	{
		m_nMode = a_nMode;
	}

	public int getMode () 
	{
		return m_nMode;
	}

	public void setEnabled (boolean a_bState) 
	{
		m_bRunning = a_bState;
	}
		
	public void setSwipeMaxDistance (int a_nDistance) 
	{
		m_nSwipeMaxDistance = a_nDistance;
	}
		
	public void setSwipeMinDistance (int a_nDistance) 
	{
		m_nSwipeMinDistance = a_nDistance;
	}

	public void setSwipeMinVelocity (int a_nVelocity) 
	{
		m_nSwipeMinVelocity = a_nVelocity;
	}
	public int getSwipeMaxDistance () 
	{
		return m_nSwipeMaxDistance;
	}
		
	public int getSwipeMinDistance () 
	{
		return m_nSwipeMinDistance;
	}

	public int getSwipeMinVelocity () 
	{
		return m_nSwipeMinVelocity;
	}
	
	
	@Override
	public boolean onScroll(MotionEvent a_oEvent1,	MotionEvent a_oEvent2, float a_fDistanceX, float a_fDistanceY) 
	{
		m_oListener.onScroll(a_fDistanceX, a_fDistanceY, a_oEvent1.getX(), a_oEvent1.getY());
		
		// Returning false keeps scrolls from cancelling the event in dynamic mode.
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent a_oEvent1, MotionEvent a_oEvent2, float a_fVelocityX, float a_fVelocityY) 
	{
		boolean result = false;
		float fDistanceX = Math.abs(a_oEvent1.getX() - a_oEvent2.getX());
		float fDistanceY = Math.abs(a_oEvent1.getY() - a_oEvent2.getY());

		// A movement longer than the maximum on either axis is not a swipe.
		if (fDistanceX > m_nSwipeMaxDistance || fDistanceY > m_nSwipeMaxDistance) 
			return false;
		
		a_fVelocityX = Math.abs(a_fVelocityX);
		a_fVelocityY = Math.abs(a_fVelocityY);
	
		// Horizontal is tested first, so a diagonal fling that passes both thresholds reports left
		// or right. With the defaults, dx 150 at 300 px/s is a swipe, while dx 90 is not.
		if (a_fVelocityX > m_nSwipeMinVelocity && fDistanceX > m_nSwipeMinDistance) 
		{
			// A start point to the right of the end point means the finger moved left.
			if (a_oEvent1.getX() > a_oEvent2.getX()) 
				m_oListener.onSwipe(SWIPE_LEFT, a_oEvent1.getX(), a_oEvent1.getY(), a_fVelocityX, a_fVelocityY);
			else 
				m_oListener.onSwipe(SWIPE_RIGHT, a_oEvent1.getX(), a_oEvent1.getY(), a_fVelocityX, a_fVelocityY);
			
			result = true;
		}
		else if (a_fVelocityY > m_nSwipeMinVelocity && fDistanceY > m_nSwipeMinDistance) 
		{
			if (a_oEvent1.getY() > a_oEvent2.getY()) 
				m_oListener.onSwipe(SWIPE_UP, a_oEvent1.getX(), a_oEvent1.getY(), a_fVelocityX, a_fVelocityY);
			else 
				m_oListener.onSwipe(SWIPE_DOWN, a_oEvent1.getX(), a_oEvent1.getY(), a_fVelocityX, a_fVelocityY);
			
			result = true;
		}

		return result;
	}

	public boolean onSingleTapUp(MotionEvent a_oEvent) 
	{
		return false;
	}
		
	@Override
	public boolean onDoubleTap(MotionEvent a_oEvent) 
	{
		m_oListener.onDoubleTap(a_oEvent.getX(), a_oEvent.getY());

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent a_oEvent) 
	{
		// Claiming every double-tap event marks it as handled, so in dynamic mode those events are
		// cancelled.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent a_oEvent) 
	{
		if (m_nMode == MODE_DYNAMIC)
		{
			// Only dynamic mode re-dispatches the tap; the listener gets onSingleTap below in
			// every mode.
			a_oEvent.setAction(ACTION_FAKE);
			m_oContext.dispatchTouchEvent(a_oEvent);
		}
		m_oListener.onSingleTap(a_oEvent.getX(), a_oEvent.getY());
		return false;
	}

	@Override
	public synchronized boolean onScale(ScaleGestureDetector a_oDetector)
	{
		// Scale factors of 0.05 or less are dropped and left unconsumed.
		if (a_oDetector.getScaleFactor() > 0.05f)
		{
			m_oListener.onScale(a_oDetector.getFocusX(), a_oDetector.getFocusY(), a_oDetector.getScaleFactor());
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean onScaleBegin(ScaleGestureDetector a_oDetector)
	{
		// Returning true lets the detector keep reporting this pinch.
		return true;
	}

	@Override
	public synchronized void onScaleEnd(ScaleGestureDetector a_oDetector) {}

}
