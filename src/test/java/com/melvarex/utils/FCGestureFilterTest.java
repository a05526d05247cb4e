/*
 * Drives FCGestureFilter with touch events and direct onFling calls, and records each reported
 * swipe as direction@startX,velocityX,velocityY through a listener whose other callbacks do
 * nothing. fling also checks that onFling returns true exactly when a swipe was reported. The
 * tests show how direction, velocity signs, the distance and speed thresholds and the adjustable
 * maximum distance decide whether a fling counts.
 */
package com.melvarex.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCGestureFilterTest
{
	private final List<String> m_oSwipes = new ArrayList<String>();
	/**
	 * The filter is tied to a real Robolectric activity; only onSwipe is recorded, so the other
	 * gestures leave m_oSwipes empty.
	 */
	private final FCGestureFilter m_oFilter = new FCGestureFilter(Robolectric.buildActivity(Activity.class).setup().get(), new FCGestureListener()
	{
		public void onTouchDown(float a_fX, float a_fY) { }
		public void onTouchUp() { }
		public void onScroll(float a_fDistanceX, float a_fDistanceY, float a_fX, float a_fY) { }
		public void onSwipe(int a_nDirection, float a_fX, float a_fY, float a_fVelocityX, float a_fVelocityY)
		{
			// X and both velocities are cut to whole numbers before being recorded.
			m_oSwipes.add(a_nDirection + "@" + (int)a_fX + "," + (int)a_fVelocityX + "," + (int)a_fVelocityY);
		}
		public void onDoubleTap(float a_fX, float a_fY) { }
		public void onSingleTap(float a_fX, float a_fY) { }
		public void onScale(float a_fX, float a_fY, float a_fScale) { }
	});

	private static MotionEvent at(int a_nAction, long a_nTime, float a_fX, float a_fY)
	{
		// All events share down time 0, so a_nTime is the time since the gesture began.
		return MotionEvent.obtain(0, a_nTime, a_nAction, a_fX, a_fY, 0);
	}

	private String fling(float a_fX1, float a_fY1, float a_fX2, float a_fY2, float a_fVX, float a_fVY)
	{
		m_oSwipes.clear();
		boolean bResult = m_oFilter.onFling(at(MotionEvent.ACTION_DOWN, 0, a_fX1, a_fY1), at(MotionEvent.ACTION_UP, 50, a_fX2, a_fY2), a_fVX, a_fVY);
		assertEquals(bResult, !m_oSwipes.isEmpty());
		return m_oSwipes.isEmpty() ? "none" : m_oSwipes.get(0);
	}

	@Test
	public void aQuickDragToTheLeftIsALeftSwipe()
	{
		m_oFilter.onTouchEvent(at(MotionEvent.ACTION_DOWN, 0, 300, 400));
		m_oFilter.onTouchEvent(at(MotionEvent.ACTION_MOVE, 20, 250, 402));
		m_oFilter.onTouchEvent(at(MotionEvent.ACTION_MOVE, 40, 180, 404));
		MotionEvent oUp = at(MotionEvent.ACTION_UP, 50, 150, 405);
		m_oFilter.onTouchEvent(oUp);
		assertEquals(1, m_oSwipes.size());
		// 150 px left in 50 ms is a left swipe, reported at the down point x 300 rather than where
		// the finger lifted.
		assertTrue(m_oSwipes.get(0).startsWith(FCGestureFilter.SWIPE_LEFT + "@300,"));
		// The consumed up is cancelled for the next handler (dynamic mode).
		assertEquals(MotionEvent.ACTION_CANCEL, oUp.getAction());
	}

	@Test
	public void directionsAndThresholds()
	{
		// Direction from the positions, velocities given as absolute values.
		assertEquals(FCGestureFilter.SWIPE_RIGHT + "@100,2000,300", fling(100, 300, 300, 320, 2000, -300));
		assertEquals(FCGestureFilter.SWIPE_UP + "@100,10,2000", fling(100, 400, 110, 200, 10, -2000));
		assertEquals(FCGestureFilter.SWIPE_DOWN + "@100,10,2000", fling(100, 200, 110, 400, 10, 2000));
		// Diagonal: horizontal wins.
		assertEquals(FCGestureFilter.SWIPE_LEFT + "@400,2000,2000", fling(400, 400, 200, 200, -2000, -2000));
		// Too short (100 px at least), too slow (75 px/s at least), too long (500 px at most).
		assertEquals("none", fling(100, 300, 199, 300, 2000, 0));
		assertEquals("none", fling(100, 300, 300, 300, 70, 0));
		assertEquals("none", fling(0, 300, 501, 300, 2000, 0));
		// Raising the maximum to 600 lets the same 501 px fling through.
		m_oFilter.setSwipeMaxDistance(600);
		assertEquals(FCGestureFilter.SWIPE_RIGHT + "@0,2000,0", fling(0, 300, 501, 300, 2000, 0));
	}
}
