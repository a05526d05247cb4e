/*
 * Drives the GenericAd screen under Robolectric with ad descriptions written as JSON, and checks
 * what it draws, how long it stays, how image and web ads end and how bad input is handled. Each
 * test builds its JSON through json, starts the activity with it through start, takes the ad view
 * as the content's first child, and waits until the next screen has been started. setUp sets
 * GenericAd.theClass to the plain Activity class, so started can recognise the hand-off, and
 * serves two PNG images from a LocalServer, which tearDown stops.
 */
package com.melvarex.mozzo.generic;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.fcad.FCAdView;
import com.melvarex.mozzo.R;
import com.melvarex.uikit.FCButtonBitmap;
import com.melvarex.uikit.FCFullscreenWebAct;
import com.melvarex.mozzo.StartApp;
import com.melvarex.utils.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GenericAdTest
{
	/**
	 * Opaque ARGB fills of the two served images; the pixel checks compare against them, so the
	 * two colours must differ.
	 */
	private static final int BLUE = 0xff2040c0, GREEN = 0xff20a040;
	private LocalServer m_oServer;
	private String m_sPortrait, m_sLandscape;

	@Before
	public void setUp() throws Exception
	{
		// Static fields are set anew before each test; GenericAd.theClass is the screen the ad
		// starts when it ends, which started checks against.
		FCBitmapManager.g_oInstance = new FCBitmapManager();
		FCAdView.CLOSE_RES_ID = R.drawable.ad_close;
		GenericAd.theClass = Activity.class;
		m_oServer = new LocalServer();
		// putPng returns the URL the image is served at; the 60x100 image is taller than wide and
		// the 100x60 one wider than tall.
		m_sPortrait = m_oServer.putPng("/ad/p.png", 60, 100, BLUE);
		m_sLandscape = m_oServer.putPng("/ad/l.png", 100, 60, GREEN);
	}

	@After
	public void tearDown()
	{
		m_oServer.stop();
	}

	/**
	 * a_sExtra is pasted as is just before Duration, so it must be empty or a run of key/value
	 * pairs that each end with a comma.
	 */
	private String json(String a_sType, String a_sExtra, int a_nDuration)
	{
		return "{\"campaign\":{\"startDate\":\"2012-01-01\",\"endDate\":\"2030-12-31\"},\n\t\"media\":{\"enable\":\"1\","
			+ "\"OrientationHandled\":\"1\",\"OrientationLocked\":\"P\",\"contentIsAnURL\":\"1\",\"FileURL-Portrait\":\"" + m_sPortrait
			+ "\",\"FileURL-Landscape\":\"" + m_sLandscape + "\"," + a_sExtra + "\"Duration\":" + a_nDuration
			+ ",\"clickURL\":\"http://127.0.0.1:1/click\",\"Type\":\"" + a_sType + "\"}}";
	}

	/**
	 * setup runs create, start and resume, so when it returns the ad has read the ADJSON extra and
	 * built its view.
	 */
	private GenericAd start(String a_sJSON)
	{
		Intent oIntent = new Intent().putExtra("ADJSON", a_sJSON);
		return Robolectric.buildActivity(GenericAd.class, oIntent).setup().get();
	}

	private static FCAdView adView(Activity a_oAct)
	{
		// Any view added to the content frame ahead of the ad view would make this cast fail in
		// every test.
		return (FCAdView)((ViewGroup)a_oAct.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Bitmap draw(View a_oView)
	{
		// The view must already have a non-zero size, since createBitmap rejects a zero width or
		// height; pixels the view leaves unpainted read 0.
		Bitmap oBmp = Bitmap.createBitmap(a_oView.getWidth(), a_oView.getHeight(), Bitmap.Config.ARGB_8888);
		a_oView.draw(new Canvas(oBmp));
		return oBmp;
	}

	private static boolean started(Activity a_oAct, Class<?> a_oClass)
	{
		// peekNextStartedActivity leaves the intent queued, so repeated polls by waitFor keep
		// seeing the same intent.
		Intent oIntent = shadowOf(a_oAct).peekNextStartedActivity();
		return oIntent != null && oIntent.getComponent().getClassName().equals(a_oClass.getName());
	}

	@Test
	public void imageAdIsDrawnKeptForItsDurationThenOpensTheNextScreen() throws Exception
	{
		GenericAd oAct = start(json("image", "", 1));
		FCAdView oView = adView(oAct);
		Bitmap oShot = draw(oView);
		long nShown = System.currentTimeMillis();
		// Portrait screen: the portrait image, kept in ratio, in the middle.
		assertEquals(BLUE, oShot.getPixel(oView.getWidth() / 2, oView.getHeight() / 2));
		// A pixel near the left edge reads 0, so the image does not span the full width of the
		// screen.
		assertEquals(0, oShot.getPixel(2, oView.getHeight() / 2));
		waitFor(() -> oAct.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 5000);
		waitFor(() -> started(oAct, Activity.class) && oAct.isFinishing(), 5000);
		// With Duration 1 the next screen may not open sooner than 900 ms after the first draw,
		// allowing 100 ms of slack on one second.
		assertTrue(System.currentTimeMillis() - nShown >= 900);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeScreenShowsTheLandscapeImage()
	{
		// Duration 0 lets the ad end at once, so the test only waits for the hand-off after the
		// pixel check.
		GenericAd oAct = start(json("image", "", 0));
		FCAdView oView = adView(oAct);
		assertEquals(GREEN, draw(oView).getPixel(oView.getWidth() / 2, oView.getHeight() / 2));
		waitFor(() -> started(oAct, Activity.class), 5000);
	}

	@Test
	public void webAdIsShownWhenItsPageHasFinished() throws Exception
	{
		GenericAd oAct = start(json("webview", "\"closeUrl\":\"http://127.0.0.1:1/close\",", 0));
		FCAdView oView = adView(oAct);
		// With autoClose left at its default, the ad view gets one child, the WebView, and no
		// close button.
		waitFor(() -> oView.getChildCount() == 1, 5000);
		WebView oWeb = (WebView)oView.getChildAt(0);
		assertEquals(m_sPortrait, shadowOf(oWeb).getLastLoadedUrl());
		WebViewClient oClient = shadowOf(oWeb).getWebViewClient();
		// The page callbacks are invoked by hand; while the page is loading, the WebView stays
		// GONE.
		oClient.onPageStarted(oWeb, m_sPortrait, null);
		assertEquals(View.GONE, oWeb.getVisibility());
		// openUrl is off by default: a click opens nothing.
		oView.performClick();
		// The pause gives any late start time to appear before the check that nothing was queued.
		Thread.sleep(100);
		assertNull(shadowOf(oAct).peekNextStartedActivity());
		// With autoClose on, the time ends the ad: its page's links load, the close URL too.
		assertFalse(oClient.shouldOverrideUrlLoading(oWeb, "http://127.0.0.1:1/close"));
		oClient.onPageFinished(oWeb, m_sPortrait);
		assertEquals(View.VISIBLE, oWeb.getVisibility());
		waitFor(() -> started(oAct, Activity.class), 5000);
	}

	@Test
	public void webAdWithoutAutoCloseEndsWhenItsPageGoesToTheCloseUrl() throws Exception
	{
		GenericAd oAct = start(json("webview", "\"autoClose\":\"0\",\"closeUrl\":\"http://127.0.0.1:1/close\",", 0));
		FCAdView oView = adView(oAct);
		// With autoClose off the ad view gets a second child beside the WebView, so the count
		// reaches 2.
		waitFor(() -> oView.getChildCount() == 2, 5000);
		WebView oWeb = (WebView)oView.getChildAt(0);
		WebViewClient oClient = shadowOf(oWeb).getWebViewClient();
		oClient.onPageFinished(oWeb, m_sPortrait);
		// Other URLs are left to the WebView and do not end the ad; only the close URL is
		// intercepted (true), and that ends it.
		assertFalse(oClient.shouldOverrideUrlLoading(oWeb, "http://127.0.0.1:1/other"));
		Thread.sleep(200);
		assertNull(shadowOf(oAct).peekNextStartedActivity());
		assertTrue(oClient.shouldOverrideUrlLoading(oWeb, "http://127.0.0.1:1/close"));
		waitFor(() -> started(oAct, Activity.class), 5000);
	}

	@Test
	public void withoutAutoCloseTheAdWaitsForItsCloseButtonAndAClickOpensTheClickUrl() throws Exception
	{
		// openUrl 1 makes a click open the click URL; autoClose 0 keeps the ad up until its close
		// button is pressed, even with Duration 0.
		GenericAd oAct = start(json("image", "\"autoClose\":\"0\",\"closeUrl\":\"http://127.0.0.1:1/close\",\"openUrl\":\"1\",", 0));
		FCAdView oView = adView(oAct);
		// The view is drawn once before its close button exists; after the button appears, measure
		// and layout are run by hand so that it gets a position.
		draw(oView);
		waitFor(() -> oView.getChildCount() == 1, 5000);
		oView.measure(View.MeasureSpec.makeMeasureSpec(oView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oView.getHeight(), View.MeasureSpec.EXACTLY));
		oView.layout(0, 0, oView.getWidth(), oView.getHeight());
		FCButtonBitmap oClose = (FCButtonBitmap)oView.getChildAt(0);
		// The close button's left edge sits 48 px in from the right edge of the ad view.
		assertEquals(oView.getWidth() - 48, oClose.getLeft());
		Bitmap oShot = draw(oView);
		StartApp.save("ad_screen", oShot);
		assertEquals(0xffd03030, oShot.getPixel(oClose.getLeft() + 16, oClose.getTop() + 16));

		oView.performClick();
		// getNextStartedActivity takes the intent off the queue, so the later peek sees only what
		// follows the click.
		Intent oWeb = shadowOf(oAct).getNextStartedActivity();
		assertEquals(FCFullscreenWebAct.class.getName(), oWeb.getComponent().getClassName());
		assertEquals("http://127.0.0.1:1/click", oWeb.getStringExtra("URL"));

		// The click did not end the ad: nothing else starts until the close button is pressed.
		Thread.sleep(200);
		assertNull(shadowOf(oAct).peekNextStartedActivity());
		oClose.performClick();
		waitFor(() -> started(oAct, Activity.class), 5000);
	}

	@Test
	public void badOrIncompleteJsonEndsAtOnce()
	{
		// Two inputs: text that is not JSON, and a valid ad with its Duration field removed;
		// either must end the screen during setup.
		for (String sJSON : new String[] { "not json", json("image", "", 1).replace("\"Duration\":1,", "") })
		{
			GenericAd oAct = start(sJSON);
			assertTrue(started(oAct, Activity.class));
			assertTrue(oAct.isFinishing());
		}
		// No request reached the local server, so neither image was fetched for a rejected ad.
		assertTrue(m_oServer.m_oHits.isEmpty());
	}
}
