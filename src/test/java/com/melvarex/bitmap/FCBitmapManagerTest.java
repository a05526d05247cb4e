/*
 * Robolectric tests of FCBitmapManager's memory budget and downloads. Before each test, a fresh
 * manager becomes the shared instance with a budget of 100000 bytes. A local HTTP server serves
 * the generated PNGs and is stopped after each test.
 */
package com.melvarex.bitmap;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import org.robolectric.RuntimeEnvironment;
import com.melvarex.mozzo.R;
import com.melvarex.utils.FCException;
import com.melvarex.utils.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCBitmapManagerTest
{
	private LocalServer m_oServer;
	private FCBitmapManager m_oManager;
	private final Canvas m_oCanvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() throws Exception
	{
		m_oServer = new LocalServer();
		// Replacing the shared instance keeps state from carrying over between tests.
		m_oManager = FCBitmapManager.g_oInstance = new FCBitmapManager();
		m_oManager.initFromActivity(RuntimeEnvironment.getApplication());
		m_oManager.m_nMaxSize = m_oManager.m_nAvailable = 100000;
	}

	@After
	public void tearDown()
	{
		m_oServer.stop();
	}

	// 100x100 ARGB counts 40000 bytes of the budget.
	private FCBitmap url(String a_sName, int a_nSize)
	{
		return m_oManager.getBitmapFromURL(m_oServer.putPng("/" + a_sName + ".png", a_nSize, a_nSize, 0xff00ff00));
	}

	// Drawing a bitmap releases the lock taken when it was handed out.
	private FCBitmap drawn(FCBitmap a_oBmp)
	{
		FCBitmapDrawing.drawRectKeepRatio(m_oCanvas, a_oBmp, new Rect(0, 0, 50, 50), true, false, null);
		assertFalse(a_oBmp.m_bLocked);
		return a_oBmp;
	}

	@Test
	public void theBudgetUnloadsResourcesFirstThenTheOldestAndKeepsLockedBitmaps() throws Exception
	{
		FCBitmap oA = drawn(url("a", 100));
		FCBitmap oB = drawn(url("b", 100));
		assertSame(oB, drawn(url("b", 100)));
		FCBitmap oRes = drawn(m_oManager.getFromResources(R.drawable.ad_close));
		// Two 100x100 URL bitmaps take 80000 bytes and the 32x32 resource takes 4096, which leaves
		// 15904. Asking for b again returned the same object and was not charged a second time.
		assertEquals(100000 - 80000 - 32 * 32 * 4, m_oManager.m_nAvailable);

		// 40000 more: the resource goes first although it is the newest, then the oldest URL.
		FCBitmap oC = url("c", 100);
		assertTrue(oRes.m_bRecycled);
		assertTrue(oA.m_bRecycled);
		assertFalse(oB.m_bRecycled);
		assertNull(m_oManager.lockBitmap(oA));
		// Freeing the resource and a gives 15904 + 4096 + 40000 = 60000, and c's 40000 bytes leave
		// 20000.
		assertEquals(20000, m_oManager.m_nAvailable);

		// Everything left is locked (C was not drawn yet): nothing can be freed.
		assertSame(oB, m_oManager.lockBitmap(oB));
		// b is locked again and c has not been drawn, so a 40000-byte d cannot fit into 20000
		// bytes. The call returns null and nothing is recycled.
		assertNull(url("d", 100));
		assertFalse(oB.m_bRecycled || oC.m_bRecycled);
		try
		{
			// Asking for 60000 bytes when no unlocked bitmap is left must throw FCException.
			m_oManager.freeSomeMemory(60000);
			fail();
		}
		catch (FCException e) { }

		// A bitmap as large as the whole budget is refused, an unknown URL gives null.
		drawn(oB);
		drawn(oC);
		// 160x160 ARGB is 102400 bytes, more than the whole budget of 100000.
		assertNull(url("e", 160));
		// The URL of the registered /x is rewritten to a path the server never had.
		assertNull(m_oManager.getBitmapFromURL(m_oServer.put("/x", new byte[0]).replace("/x", "/missing.png")));
		assertEquals(20000, m_oManager.m_nAvailable);
		// Once b and c are unlocked, freeSomeMemory(-1) gives back the whole 100000 bytes.
		m_oManager.freeSomeMemory(-1);
		assertEquals(100000, m_oManager.m_nAvailable);
	}

	@Test
	public void aDownloadThatFailsIsStartedAgainByTheNextRequest()
	{
		String sURL = m_oServer.put("/not-an-image.png", "<html>".getBytes());
		FCBitmap[] oLoaded = new FCBitmap[1];
		assertNull(m_oManager.getBitmapFromURLAsync(sURL, a_oBmp -> oLoaded[0] = a_oBmp));
		// Waits until the server has been hit once and the failed download has left
		// m_oCurrentDownloads, so the second request starts a download of its own.
		waitFor(() -> m_oServer.m_oHits.size() == 1 && !m_oManager.m_oCurrentDownloads.containsKey(sURL), 5000);
		m_oServer.putPng("/not-an-image.png", 10, 10, 0xff00ff00);
		assertNull(m_oManager.getBitmapFromURLAsync(sURL, a_oBmp -> oLoaded[0] = a_oBmp));
		waitFor(() -> oLoaded[0] != null, 5000);
		// The second request got the real PNG, which is 10 pixels wide.
		assertEquals(10, oLoaded[0].m_nWidth);
	}

	@Test(expected = FCException.class)
	public void resourcesNeedTheContext() throws Exception
	{
		// A manager that was never given a context through initFromActivity cannot load resources.
		new FCBitmapManager().getFromResources(R.drawable.ad_close);
	}
}
