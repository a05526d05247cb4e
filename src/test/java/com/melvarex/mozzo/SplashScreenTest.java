/*
 * Tests the launch screen AppSplashScreen against StubServer. Depending on the interstitial
 * parameter it opens the image ad screen, an ad-library interstitial that waits for its close
 * button, or, after a wait, the library directly. The tests run the main looper through
 * StartApp.waitFor and watch the activity starts queued on each screen's shadow. The server's
 * records of requests to each path show which servers were called. Rerouted replaces the content
 * store URL after the app's own setup, to get a broken or empty reply.
 */
package com.melvarex.mozzo;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.generic.GenericAd;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryActivity;
import com.melvarex.stubserver.StubServer;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASAdView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
	/** The launcher with its servers moved (to give a bad reply). */
	public static class Rerouted extends AppSplashScreen
	{
		/**
		 * Static because Robolectric builds the activity itself. The test sets it before each
		 * build.
		 */
		static String store;

		@Override
		public void initRes()
		{
			super.initRes();
			// Set after super.initRes so this value replaces the one the app just set.
			GenericConsts.FCCONTENTSTORE = store;
		}
	}

	@Before
	public void setUp()
	{
		StubServer.start();
		StubServer.reset();
		// Static state from an earlier test could otherwise make XiTi requests count twice.
		MozzoConsts.XITI_IS_ACTIVATED = false;
	}

	private static boolean started(Activity act, Class<?> cls)
	{
		// peek leaves the intent queued, so the test can still take it afterwards with
		// getNextStartedActivity.
		Intent intent = shadowOf(act).peekNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(cls.getName());
	}

	private static Bitmap draw(Activity act)
	{
		View content = act.findViewById(android.R.id.content);
		Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(shot));
		return shot;
	}

	@Test
	public void fcadShowsTheAdThenTheLibrary() throws Exception
	{
		AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class).setup().get();
		Bitmap shot = draw(splash);
		StartApp.save("splash", shot);
		// Background, the logo in the middle, the signature near the bottom.
		assertEquals(0xffF2EBDD, shot.getPixel(3, 3));
		assertEquals(0xffC0392B, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
		assertEquals(0xff34495E, shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 40));

		waitFor(() -> started(splash, GenericAd.class), 5000);
		Intent ad = shadowOf(splash).getNextStartedActivity();
		assertEquals("welcome_p.png", new JSONObject(ad.getStringExtra("ADJSON")).getJSONObject("media").getString("FileURL-Portrait").replaceAll(".*/", ""));
		assertTrue(splash.isFinishing());
		// The parameters turned XiTi on: the home page and the interstitial are tagged.
		waitFor(() -> StubServer.hits("/xiti/").size() == 2, 5000);
		assertTrue(StubServer.hits("/xiti/").toString().contains("p=Homepage"));
		assertTrue(StubServer.hits("/xiti/").toString().contains("p=Interstitiel"));

		GenericAd adScreen = Robolectric.buildActivity(GenericAd.class, ad).setup().get();
		// The image ad is drawn (which starts its time), then the library opens.
		waitFor(() -> draw(adScreen) != null && started(adScreen, LibraryActivity.class), 5000);
	}

	private static View closeButton(View view, boolean inAd)
	{
		// Once an ancestor is the interstitial view, inAd stays true for the whole subtree below
		// it.
		inAd |= view instanceof SASInterstitialView;
		// Matches only a visible Button labelled "X" inside the ad.
		if (inAd && view instanceof Button && view.isShown() && "X".contentEquals(((Button) view).getText()))
			return view;
		// Depth-first over the children, returning the first match.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = closeButton(((ViewGroup) view).getChildAt(i), inAd);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void sasShowsTheInterstitialThenTheLibraryOnceClosed()
	{
		StubServer.override("100", "AdInterstitialSystem_Android", "SAS");
		AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class).setup().get();
		View[] close = new View[1];
		// A one-element array, because the lambda cannot assign to a local variable.
		waitFor(() -> (close[0] = closeButton(splash.getWindow().getDecorView(), false)) != null, 5000);
		String call = StubServer.hits("/sas/call").toString();
		assertTrue(call, call.contains("siteid=30100&pgid=accueil&fmtid=12"));
		// While the interstitial is up, the splash must not have moved on.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// a page opened over the whole ad, then a second one at a given size
		View ad = close[0];
		// Walks up from the close button to the ad view that holds it.
		while (!(ad instanceof SASAdView))
			ad = (View) ad.getParent();
		((SASAdView) ad).expand("http://127.0.0.1:" + StubServer.PORT + "/sas/a", -1, -1);
		((SASAdView) ad).expand("http://127.0.0.1:" + StubServer.PORT + "/sas/b", 300, 200);
		// Runs what the two expand calls posted before the close click.
		shadowOf(Looper.getMainLooper()).idle();
		close[0].performClick();
		waitFor(() -> started(splash, LibraryActivity.class), 5000);
	}

	@Test
	public void withoutAnAdTheLibraryOpensAfterTwoSeconds()
	{
		String base = "http://127.0.0.1:" + StubServer.PORT;
		String[][] cases = {
			// parameter overrides, content store
			{ "AdInterstitialSystem_Android", "none", base + "/store/" },
			{ "SASPageID_Android", "nopage", base + "/store/" }, // SAS has no ad for it
			{ null, null, base + "/xiti/" }, // 200 without JSON
			{ null, null, base + "/nowhere/" }, // 404
		};
		// Each case resets the server, applies its overrides and points Rerouted at its store,
		// then expects the library after at least 2000 ms.
		for (String[] c : cases)
		{
			StubServer.reset();
			if (c[0] != null)
				StubServer.override("100", c[0], c[1]);
			// The page override only counts if the SAS interstitial is chosen, so that case sets
			// both.
			if ("nopage".equals(c[1]))
				StubServer.override("100", "AdInterstitialSystem_Android", "SAS");
			Rerouted.store = c[2];
			long start = System.currentTimeMillis();
			Rerouted splash = Robolectric.buildActivity(Rerouted.class).setup().get();
			waitFor(() -> started(splash, LibraryActivity.class), 5000);
			// Consumes the library intent so it does not carry over to the next case's checks.
			shadowOf(splash).getNextStartedActivity();
			assertTrue(System.currentTimeMillis() - start >= 2000);
			// No case should fetch an image ad.
			assertTrue(StubServer.hits("/fcad/").isEmpty());
			// Only the unknown page case reaches the SAS server.
			assertEquals("nopage".equals(c[1]), !StubServer.hits("/sas/").isEmpty());
		}
	}
}
