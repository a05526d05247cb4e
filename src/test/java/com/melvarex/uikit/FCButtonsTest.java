/*
 * Checks that the button views and the loader draw bitmaps taken from FCBitmapManager's cache.
 * resource builds a bitmap with known colour zones and registers it under its own id, as if loaded
 * from resources, so the drawn output can be checked pixel by pixel. draw measures and lays a view
 * out at an exact size and renders it into an ARGB bitmap. A fresh manager is installed first so
 * bitmaps cached by other tests do not carry over.
 */
package com.melvarex.uikit;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.View.MeasureSpec;
import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.mozzo.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCButtonsTest
{
	private static final int RED = 0xffd02020, GREEN = 0xff20a020, BLUE = 0xff2020d0;

	// Puts a bitmap in the manager's cache under a resource id of its own.
	private static int resource(int a_nId, int a_nW, int a_nH, int a_nColor, int a_nBorder, int a_nBorderColor, boolean a_bAllSides)
	{
		// The whole bitmap starts in the border colour; the fill rectangle is inset by the border
		// on left and right, and also on top and bottom only when a_bAllSides is true.
		Bitmap oBmp = Bitmap.createBitmap(a_nW, a_nH, Bitmap.Config.ARGB_8888);
		oBmp.eraseColor(a_nBorderColor);
		Paint oPaint = new Paint();
		oPaint.setColor(a_nColor);
		new Canvas(oBmp).drawRect(a_nBorder, a_bAllSides ? a_nBorder : 0, a_nW - a_nBorder, a_bAllSides ? a_nH - a_nBorder : a_nH, oPaint);
		if (a_bAllSides)
		{
			oPaint.setColor(RED);
			// With a_bAllSides, the four border-sized squares at the corners are painted red.
			for (int x : new int[] { 0, a_nW - a_nBorder }) for (int y : new int[] { 0, a_nH - a_nBorder })
				new Canvas(oBmp).drawRect(x, y, x + a_nBorder, y + a_nBorder, oPaint);
		}
		// The FCBitmap is filled in as a resource bitmap already loaded, so the views find it by
		// id in m_oBitmaps.
		FCBitmap oBitmap = new FCBitmap();
		oBitmap.m_nSource = FCBitmap.FC_RESOURCES;
		oBitmap.m_nResId = a_nId;
		oBitmap.m_oBmp = oBmp;
		oBitmap.m_nWidth = a_nW;
		oBitmap.m_nHeight = a_nH;
		FCBitmapManager.g_oInstance.m_oBitmaps.add(oBitmap);
		return a_nId;
	}

	private static Bitmap draw(View a_oView, int a_nW, int a_nH)
	{
		a_oView.measure(MeasureSpec.makeMeasureSpec(a_nW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(a_nH, MeasureSpec.EXACTLY));
		a_oView.layout(0, 0, a_nW, a_nH);
		Bitmap oShot = Bitmap.createBitmap(a_nW, a_nH, Bitmap.Config.ARGB_8888);
		a_oView.draw(new Canvas(oShot));
		return oShot;
	}

	@Test
	public void buttonsAndLoaderDrawTheirBitmaps()
	{
		FCBitmapManager.g_oInstance = new FCBitmapManager();
		FCBitmapManager.g_oInstance.initFromActivity(RuntimeEnvironment.getApplication());

		// Nine-patch: 10 px red corners kept unscaled, green edges stretched along one axis, blue centre.
		int nNine = resource(0x7f990001, 30, 30, BLUE, 10, GREEN, true);
		// A 30x30 source drawn at 150x80: red corners cover 0 to 10 and 140 to 150 across, 0 to 10
		// and 70 to 80 down, so (5, 5) and (145, 75) are red, (40, 4) lies on the top edge, (145,
		// 40) on the right edge and (30, 40) in the centre.
		Bitmap oShot = draw(new FCButtonNinePatch(RuntimeEnvironment.getApplication(), "OK", nNine, 10), 150, 80);
		assertEquals(RED, oShot.getPixel(5, 5));
		assertEquals(RED, oShot.getPixel(145, 75));
		assertEquals(GREEN, oShot.getPixel(40, 4));
		assertEquals(GREEN, oShot.getPixel(145, 40));
		assertEquals(BLUE, oShot.getPixel(30, 40));

		// Stretchable: 10 source px caps become 50 px on a 200 px wide button.
		int nStretch = resource(0x7f990002, 40, 20, BLUE, 10, GREEN, false);
		// 40 px scaled to 200 is a factor of 5, so the green caps cover 0 to 50 and 150 to 200 and
		// blue fills 50 to 150; x 40, 62 and 160 fall in each zone.
		oShot = draw(new FCButtonStretchable(RuntimeEnvironment.getApplication(), "OK", nStretch, 10), 200, 60);
		assertEquals(GREEN, oShot.getPixel(40, 5));
		assertEquals(BLUE, oShot.getPixel(62, 5));
		assertEquals(GREEN, oShot.getPixel(160, 5));

		// Bitmap button: the app's close image, darker when pressed; no image without a resource.
		FCButtonBitmap oClose = new FCButtonBitmap(RuntimeEnvironment.getApplication(), R.drawable.ad_close);
		oClose.setPressed(true);
		// The pressed close button is expected to show 0xff9e0000 at its centre.
		assertEquals(0xff9e0000, draw(oClose, 64, 64).getPixel(32, 32));
		// With resource id -1 nothing is drawn, so the centre stays fully transparent.
		assertEquals(0, draw(new FCButtonBitmap(RuntimeEnvironment.getApplication(), -1), 64, 64).getPixel(32, 32));

		// Loader: frame n is the resource start + n, centred on the point.
		FCLoader oLoader = new FCLoader();
		oLoader.m_nStartResId = resource(0x7f990010, 20, 20, RED, 0, RED, false);
		resource(0x7f990011, 20, 20, GREEN, 0, GREEN, false);
		// Frame 1 selects resource 0x7f990011, the green one, rather than the red start frame.
		oLoader.m_nCurrentFrame = 1;
		oShot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// A 20x20 frame centred on (30, 70) covers x 20 to 40 and y 60 to 80; (21, 61) and (39,
		// 79) are inside it, while (41, 70) is just outside.
		oLoader.drawCenteredAt(new Canvas(oShot), 30, 70, false);
		assertEquals(GREEN, oShot.getPixel(21, 61));
		assertEquals(GREEN, oShot.getPixel(39, 79));
		assertEquals(0, oShot.getPixel(41, 70));
	}
}
