package com.melvarex.uikit;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.LocalServer;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCBitmapSlideShowTest
{
	private static final int RED = 0xffd02020, GREEN = 0xff20a020, BLUE = 0xff2020d0;
	private final FCBitmapSlideShow m_oView = new FCBitmapSlideShow(RuntimeEnvironment.getApplication());

	// Colours seen at x = 30, 130, 270, 370 (0 where nothing is drawn).
	private String row()
	{
		Bitmap oShot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		m_oView.draw(new Canvas(oShot));
		String s = "";
		for (int x : new int[] { 30, 130, 270, 370 })
		{
			int n = oShot.getPixel(x, 150);
			s += n == RED ? "R" : n == GREEN ? "G" : n == BLUE ? "B" : n == 0 ? "-" : "?";
		}
		return s;
	}

	// Images come in the background the first time they are shown.
	private void assertRow(String a_sRow)
	{
		waitFor(() -> a_sRow.equals(row()), 5000);
		assertEquals(a_sRow, row());
	}

	@Test
	public void slidesFollowTheFingerShowTheNeighbourAndStopAtTheEnds() throws Exception
	{
		FCBitmapManager.g_oInstance = new FCBitmapManager();
		LocalServer oServer = new LocalServer();
		ArrayList<String> oURLs = new ArrayList<String>();
		oURLs.add(oServer.putPng("/0.png", 100, 100, RED));
		oURLs.add(oServer.putPng("/1.png", 100, 100, GREEN));
		oURLs.add(oServer.putPng("/2.png", 100, 100, BLUE));
		m_oView.setSourceURLs(oURLs);
		m_oView.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		m_oView.layout(0, 0, 400, 300);

		// Images arrive in the background; the first one is then drawn 300x300 in the middle.
		assertEquals("----", row());
		assertRow("-RR-");

		// Dragging left by 100 px reveals the next image on the right.
		m_oView.onScroll(100, 0, 0, 0);
		assertRow("RR-G");
		// Past half the width the next image becomes the current one, the previous one shows on the left.
		m_oView.onScroll(150, 0, 0, 0);
		assertRow("R-GG");
		m_oView.onScroll(500, 0, 0, 0);
		assertRow("-BBB");
		// The last image cannot go further than half the width.
		m_oView.onScroll(400, 0, 0, 0);
		assertRow("BB--");
		// Lifting the finger springs it back to the middle.
		m_oView.onTouchUp();
		Animation oAnim = m_oView.getAnimation();
		oAnim.initialize(400, 300, 400, 300);
		oAnim.getTransformation(1000, new Transformation());
		oAnim.getTransformation(1000 + oAnim.getDuration(), new Transformation());
		assertRow("-BB-");
		// A shorter list starts again at its first image.
		ArrayList<String> oOne = new ArrayList<String>();
		oOne.add(oURLs.get(1));
		m_oView.setSourceURLs(oOne);
		assertRow("-GG-");
		m_oView.setSourceURLs(oURLs);
		// And the first image cannot be dragged further right than half the width.
		m_oView.onScroll(-1000, 0, 0, 0);
		m_oView.onScroll(-1000, 0, 0, 0);
		m_oView.onScroll(-1000, 0, 0, 0);
		assertRow("--RR");
	}

	@Test
	public void isOverTakesScreenPointsWhereverTheSlideshowSits()
	{
		// 1024x200 under a 300 px band: its centre is 512, 400 from its parent's origin on the screen.
		Activity oActivity = Robolectric.setupActivity(Activity.class);
		LinearLayout oParent = new LinearLayout(oActivity);
		oParent.setOrientation(LinearLayout.VERTICAL);
		oParent.addView(new View(oActivity), 1024, 300);
		oParent.addView(m_oView, 1024, 200);
		oActivity.setContentView(oParent);
		shadowOf(Looper.getMainLooper()).idle();
		int[] o = new int[2];
		oParent.getLocationOnScreen(o);
		assertTrue(m_oView.isOver(o[0] + 512, o[1] + 400));
		assertFalse(m_oView.isOver(o[0] + 512, o[1] + 200));
		assertFalse(m_oView.isOver(o[0] + 512, o[1] + 650));
	}
}
