/*
 * Robolectric tests of FCCarroussel's ring. Four solid-colour 40x40 entries are measured and laid
 * out in a 600x400 view. The tests then check the entries' degrees and destination rectangles, a
 * rendered screenshot, a drag with its snap-back animation, and taps. A third test builds a ring
 * of 24 entries. Each entry counts its taps, so the tests can see which entry received a tap.
 */
package com.melvarex.carroussel;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.mozzo.StartApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCCarrousselTest
{
	/**
	 * A test entry whose bitmap is ready at once, so drawing never waits and the load listener is
	 * ignored.
	 */
	private static class Entry extends FCCarrousselEntry
	{
		private final FCBitmap m_oBmp = new FCBitmap();
		int m_nTaps = 0;

		Entry(int a_nColor)
		{
			m_oBmp.m_oBmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			m_oBmp.m_oBmp.eraseColor(a_nColor);
			m_oBmp.m_nWidth = m_oBmp.m_nHeight = 40;
		}

		public FCBitmap provideBitmap(FCBitmapLoadListener a_oListener) { return m_oBmp; }
		public void preAdditionnalDraw(Canvas a_oCanvas, boolean a_bHardwareAccelerated) { }
		public void postAdditionnalDraw(Canvas a_oCanvas, boolean a_bHardwareAccelerated) { }
		public void onTap() { m_nTaps++; }
	}

	private final FCCarroussel m_oView = new FCCarroussel(RuntimeEnvironment.getApplication());
	// Added in ring order: front (red), right (green), back (blue), left (yellow).
	private final Entry[] m_oEntries = { new Entry(0xffd02020), new Entry(0xff20a020), new Entry(0xff2020d0), new Entry(0xffd0c020) };

	@Before
	public void setUp()
	{
		for (Entry oEntry : m_oEntries) m_oView.addEntry(oEntry);
		// Here initPositionForEntries runs after layout. The third test calls it before measuring,
		// to show that the first measure is enough.
		m_oView.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		m_oView.layout(0, 0, 600, 400);
		m_oView.initPositionForEntries();
	}

	private String degrees()
	{
		String s = "";
		for (Entry oEntry : m_oEntries) s += oEntry.m_nDegree + " ";
		return s.trim();
	}

	@Test
	public void entriesSitOnARingInPerspectiveWithTheFrontOneDrawnLast() throws Exception
	{
		// Four entries sit 90 degrees apart, and the front entry is at 270.
		assertEquals("270 0 90 180", degrees());
		// The front entry has full size (icon = height / 4), centred, its bottom a third of an icon above the floor.
		Entry oFront = m_oEntries[0], oRight = m_oEntries[1], oBack = m_oEntries[2], oLeft = m_oEntries[3];
		assertEquals(1f, oFront.m_fSizeRatio, 0.001f);
		// The icon size is 400 / 4 = 100 px, so the front entry spans 250..350 around x 300, and
		// its bottom is 400 - 100 / 3, about 366.7.
		assertEquals(250f, oFront.m_oDstRect.left, 0.5f);
		assertEquals(350f, oFront.m_oDstRect.right, 0.5f);
		assertEquals(400f - 100f / 3, oFront.m_oDstRect.bottom, 0.5f);
		// The left and right entries mirror each other about x = 300.
		assertEquals(600 - oRight.m_oDstRect.centerX(), oLeft.m_oDstRect.centerX(), 0.5f);
		assertTrue(oRight.m_oDstRect.centerX() > 350 && oRight.m_oDstRect.width() < 100);
		assertTrue(oBack.m_oDstRect.width() < oRight.m_oDstRect.width() && oBack.m_oDstRect.bottom < oRight.m_oDstRect.bottom);

		Bitmap oShot = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		oShot.eraseColor(0xff000000);
		m_oView.draw(new Canvas(oShot));
		StartApp.save("carroussel", oShot);
		// Each colour is sampled at its entry's centre on a black background. The back entry's
		// blue still shows at x 300, higher up than the front one.
		assertEquals(0xffd02020, oShot.getPixel(300, (int)oFront.m_oDstRect.centerY()));
		assertEquals(0xff2020d0, oShot.getPixel(300, (int)oBack.m_oDstRect.centerY()));
		assertEquals(0xff20a020, oShot.getPixel((int)oRight.m_oDstRect.centerX(), (int)oRight.m_oDstRect.centerY()));
		// A faded reflection under the front entry.
		int nReflect = oShot.getPixel(300, (int)oFront.m_oDstRect.bottom + 3);
		// A red channel between 0x20 and 0xd0 is dimmer than the entry's 0xd0 but not black, so
		// the reflection is faded.
		assertTrue((nReflect & 0xff0000) > 0x200000 && (nReflect & 0xff0000) < 0xd00000);
	}

	private void finishAnimation()
	{
		// Steps the view's animation by hand through its start, midpoint and end, so its final
		// values are applied. initialize gives it the view and parent sizes.
		Animation oAnim = m_oView.getAnimation();
		oAnim.initialize(600, 400, 600, 400);
		Transformation oT = new Transformation();
		oAnim.getTransformation(1000, oT);
		oAnim.getTransformation(1000 + oAnim.getDuration() / 2, oT);
		oAnim.getTransformation(1000 + oAnim.getDuration(), oT);
	}

	@Test
	public void aDragTurnsTheRingWhichSnapsBackAndATapReachesTheEntry()
	{
		// A drag must start on the ring.
		m_oView.scroll(40, 0, 10, 10);
		// Nothing moved, because 10,10 is outside the ring.
		assertEquals("270 0 90 180", degrees());
		// Then it turns a degree per 4 px, against the finger, even once off the ring.
		m_oView.scroll(40, 0, 300, 300);
		// 40 px at 4 px a degree moves each entry back 10 degrees: 270 becomes 260, and 0 wraps to
		// 350.
		assertEquals("260 350 80 170", degrees());
		m_oView.scroll(-20, 0, 10, 10);
		// -20 px moves the entries 5 degrees forward, even though this start point is off the
		// ring.
		assertEquals("265 355 85 175", degrees());

		// Lifting the finger brings the nearest entry to the front.
		m_oView.touchUp();
		// The front entry is 5 degrees from 270, and a 150 ms animation brings it back.
		assertEquals(150, m_oView.getAnimation().getDuration());
		finishAnimation();
		assertEquals("270 0 90 180", degrees());

		// 300,330 lies inside the front entry, which spans x 250..350 with its bottom near 367.
		// 5,5 hits no entry.
		m_oView.singleTap(300, 330);
		m_oView.singleTap(5, 5);
		assertEquals(1, m_oEntries[0].m_nTaps);
		assertEquals(0, m_oEntries[1].m_nTaps + m_oEntries[2].m_nTaps + m_oEntries[3].m_nTaps);
	}

	@Test
	public void aFullRingIsCentredFromItsFirstMeasureAndTheFrontEntryTakesTheTapsOverItsNeighbours()
	{
		// 24 entries, 15 degrees apart: the front one covers part of the next.
		FCCarroussel oView = new FCCarroussel(RuntimeEnvironment.getApplication());
		// 24 entries give 360 / 24 = 15 degrees between neighbours.
		Entry[] oRing = new Entry[24];
		for (int i = 0; i < oRing.length; i++) oView.addEntry(oRing[i] = new Entry(0xff202020 + i));
		// The positions are set before any measure, and the first measure alone must centre the
		// front entry at x 300.
		oView.initPositionForEntries();
		oView.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(300f, oRing[0].m_oDstRect.centerX(), 0.5f);

		RectF oBoth = new RectF();
		// A tap in the overlap of the front entry and its neighbour must reach the front entry
		// only.
		assertTrue(oBoth.setIntersect(oRing[0].m_oDstRect, oRing[1].m_oDstRect));
		oView.singleTap(oBoth.centerX(), oBoth.centerY());
		assertEquals(1, oRing[0].m_nTaps);
		assertEquals(0, oRing[1].m_nTaps);
	}
}
