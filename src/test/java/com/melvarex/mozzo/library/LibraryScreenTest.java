/*
 * Runs the library screen at a 1024x600 landscape size against StubServer and checks its store
 * row, its library of downloaded issues and its popups. open starts the library with the market
 * bound, waits until the controller has its remote service, and keeps the store's first issue in
 * free; close destroys the opened screens. tap sends real touch events through the activity, so
 * the screen's own gesture handling decides what was hit, whereas click calls performClick
 * directly. download waits for the download popup to open and then to close with the issue in the
 * library.
 */
package com.melvarex.mozzo.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.StartApp;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryActivity;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.payment.PaymentTest;
import com.melvarex.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * At mdpi one dp is one pixel, so the fixed tap coordinates used below match this 1024x600 layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LibraryScreenTest
{
	private LibraryActivity activity;
	private LibraryController c;
	/**
	 * The store's first issue, whose action reads the download text; most tests get it with a tap
	 * on the first cover.
	 */
	private MozzoIssue free;

	@Before
	public void open()
	{
		StubServer.start();
		StubServer.reset();
		activity = PaymentTest.startLibrary(true, null);
		c = activity.controller;
		// remoteService is bound asynchronously; downloads need it, and
		// downloadWithoutServiceShowsItsDialog clears it to see the failure.
		StartApp.waitFor(() -> c.remoteService != null, 20000);
		free = c.contentStore.storeIssues.get(0);
	}

	@After
	public void close()
	{
		PaymentTest.closeAll();
	}

	/** A tap as the finger gives it, confirmed once the double tap delay has passed. */
	private void tap(float x, float y)
	{
		// Down and up are 50 ms apart; the looper is then idled for 400 ms, past Android's double
		// tap timeout, so the delayed single-tap handler has run by the time tap returns.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A tap on the cover of the store's first issue. */
	private void tapFirstCover()
	{
		// 40 px in from the left and 40 px below the header falls on the first cover at this
		// screen size.
		tap(40, c.header.getHeight() + 40);
	}

	/** A finger's tap on the button that shows text. */
	private void tapOn(View root, String text)
	{
		View v = find(root, text);
		int[] at = new int[2];
		// getLocationOnScreen gives the view's top-left corner; the tap lands a quarter of the way
		// across and halfway down, inside the button.
		v.getLocationOnScreen(at);
		tap(at[0] + v.getWidth() / 4, at[1] + v.getHeight() / 2);
	}

	private static void click(View root, String text)
	{
		View v = find(root, text);
		assertNotNull(text, v);
		v.performClick();
		// Idling the main looper runs whatever the click posted, such as closing a popup, before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first TextView, buttons included, whose text equals text exactly;
	 * it returns null when none matches.
	 */
	private static View find(View v, String text)
	{
		if ((v instanceof TextView) && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount()); i++)
		{
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private void download(MozzoIssue issue)
	{
		// The popup must first appear, then vanish with the issue listed in the library; only then
		// is the file on disk checked.
		StartApp.waitFor(() -> c.downloadPopup != null, 10000);
		StartApp.waitFor(() -> (c.downloadPopup == null) && c.contentStore.libraryIssues.contains(issue), 20000);
		assertTrue(issue.isOnHD(activity));
	}

	@Test
	public void startShowsTheCatalogueInTheStore() throws Exception
	{
		// startToLibrary(false) goes through the app's own start path instead of
		// PaymentTest.startLibrary; its store is read once ready.
		LibraryActivity started = StartApp.startToLibrary(false);
		StartApp.waitFor(() -> started.controller.contentStore.ready, 20000);
		LibraryController sc = started.controller;
		assertEquals("Numéro découverte", sc.contentStore.storeIssues.get(0).name);
		// The first issue shows the download text and the second, priced one the buy text.
		assertEquals(GenericConsts.DOWNLOAD_TEXT, sc.store.actionText(sc.contentStore.storeIssues.get(0)));
		assertEquals(GenericConsts.BUY_TEXT, sc.store.actionText(sc.contentStore.storeIssues.get(1)));
		assertEquals("Hors-série été", sc.contentStore.storeIssuesSpecial.get(0).name);
		// The first issue's cover, 1001.png, is on disk once the start has finished.
		assertTrue(MozzoFileProxy.getFile("1001.png").isFile());
	}

	@Test
	public void storeFollowsTheFingerThenItsFling()
	{
		// a quick drag of 150 px to the left, then the row goes on by itself to its end
		long t = SystemClock.uptimeMillis();
		// Seven events 10 ms apart: down at x 400, five moves of 30 px each ending at 250, and an
		// up that stays at 250 because min caps i at 5, a 150 px drag that shiftX must follow
		// exactly.
		for (int i = 0; i <= 6; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, (i == 0) ? MotionEvent.ACTION_DOWN : (i == 6) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 - 30 * Math.min(i, 5), 200, 0));
		assertEquals(-150, c.store.shiftX);
		// Two seconds of looper time let the fling run on; shiftX must have gone past -150.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		StartApp.save("store-fling", activity);
		int end = c.store.shiftX;
		assertTrue(end < -150);
		// Drawing the screen again leaves shiftX as it was, so the fling has stopped.
		StartApp.save("store-fling", activity);
		assertEquals(end, c.store.shiftX);
		assertFalse(c.store.animating || c.store.scrolling);
	}

	@Test
	public void freeIssueIsDownloadedWithOjdPingThenRead()
	{
		tapFirstCover();
		download(free);
		// the OJD hit goes on a thread of its own
		StartApp.waitFor(() -> !StubServer.hits("/ojd").isEmpty(), 5000);
		// The hit carries the issue's content id 1001 and its publication date written without
		// dashes.
		assertTrue(StubServer.hits("/ojd").get(0).contains("cible=1001&n=20120301"));
		// The download is also logged as a downloadContent event.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.startsWith("FLURRY100 downloadContent")));
		assertEquals(GenericConsts.READ_TEXT, c.store.actionText(free));

		tapFirstCover();
		Intent[] read = new Intent[1];
		StartApp.waitFor(() -> (read[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
		assertEquals(ReadIssueActivity.class.getName(), read[0].getComponent().getClassName());
		assertEquals("1001", read[0].getStringExtra("CONTENT_ID"));
		assertEquals("2012-03-01", read[0].getStringExtra("PUBDATE"));
		assertEquals("0", read[0].getStringExtra("SCROLLMODE"));
		// The wait dialog stays up while the reader runs and is dismissed once that screen's
		// result comes back.
		assertNotNull(c.waitDialog);
		shadowOf(activity).receiveResult(read[0], Activity.RESULT_OK, null);
		assertNull(c.waitDialog);
	}

	@Test
	public void outdatedIssueIsDownloadedAgain() throws Exception
	{
		tapFirstCover();
		download(free);
		// One byte appended to the .mz file changes its length; the next tap must download it
		// again, bringing back the first length, and must start no reader.
		File mz = MozzoFileProxy.getFile("1001.mz");
		long length = mz.length();
		try (FileOutputStream out = new FileOutputStream(mz, true))
		{
			out.write(0);
		}
		tapFirstCover();
		StartApp.waitFor(() -> mz.length() == length, 20000);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// once downloaded again it is read
		StartApp.waitFor(() -> (c.downloadPopup == null) && GenericConsts.READ_TEXT.equals(c.store.actionText(free)), 10000);
		tapFirstCover();
		StartApp.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null, 10000);
	}

	@Test
	public void deleteRemovesFilesAndLeavesLibrary() throws Exception
	{
		tapFirstCover();
		download(free);
		// two more issues on disk, the list scrolled to its end
		for (MozzoIssue issue : new MozzoIssue[] { c.contentStore.storeIssues.get(1), c.contentStore.storeIssuesSpecial.get(0) })
		{
			// Empty .mz files are enough for addToLibrary; with three issues in the library it can
			// scroll, so shift goes below 0.
			new FileOutputStream(MozzoFileProxy.getFile(issue.contentId + ".mz")).close();
			c.contentStore.addToLibrary(issue);
		}
		c.library.onScroll(0, 1000);
		assertTrue(c.library.shift < 0);
		// the popup's buttons act on the popup only, not on what lies under them
		int infos = StubServer.hits("/store/fetchFileInfos.php").size();
		c.deleteIssue(free);
		shadowOf(Looper.getMainLooper()).idle();
		// Annuler closes the popup and keeps the issue; the second popup's Supprimer closes it and
		// deletes the issue.
		tapOn(c.deletePopup, "Annuler");
		assertNull(c.deletePopup);
		c.deleteIssue(free);
		shadowOf(Looper.getMainLooper()).idle();
		tapOn(c.deletePopup, "Supprimer");
		assertNull(c.deletePopup);
		assertNull(c.waitDialog);
		assertNull(c.downloadPopup);
		// No reader was started and no download popup opened: the taps did not reach the cover
		// under the popup.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(infos, StubServer.hits("/store/fetchFileInfos.php").size());
		// the two cards left fit: the list is back at its start
		assertEquals(0, c.library.shift);
		assertFalse(free.isOnHD(activity));
		assertFalse(MozzoFileProxy.getDir("1001").exists());
		assertFalse(c.contentStore.libraryIssues.contains(free));
		assertEquals(GenericConsts.DOWNLOAD_TEXT, c.store.actionText(free));
	}

	@Test
	@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
	public void portraitLibraryCardsShowNameAndDate()
	{
		tapFirstCover();
		download(free);
		ArrayList<String> texts = new ArrayList<String>();
		// A Canvas subclass that records each drawText call without drawing it, so the texts of
		// the library's cards can be read back.
		c.library.draw(new Canvas(Bitmap.createBitmap(c.library.getWidth(), c.library.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.add(text);
			}
		});
		assertTrue(texts.toString(), texts.contains("Numéro découverte") && texts.contains("2012-03-01"));
		StartApp.save("library-portrait", activity);
	}

	@Test
	public void supplementIsDownloadedFromItsList()
	{
		// the store's "Suppléments" button, the lowest line of the first issue
		tap(40, c.store.getHeight() - c.store.info.getHeight() - 30);
		assertNotNull(c.supplementView);
		MozzoIssue sup = c.contentStore.supplements.get("1001").get(0);
		// x 512 is the middle of the 1024 px width; the first supplement's line is taken at a
		// fifth of the controller's height plus 40.
		tap(512, c.getHeight() / 5 + 40);
		download(sup);
		click(c.supplementView, "Fermer");
		assertNull(c.supplementView);
	}

	@Test
	public void associatedAppsOpenSiteAppOrDownloadLink()
	{
		click(c.store.info, "Infos");
		View list = c.infoPopup.getChildAt(0);
		// band is the list's top plus a twentieth of its width plus 12, and row is a quarter of
		// its width less 20, the division done on ints before row becomes a float. Example: a list
		// 1000 px wide at top 0 gives band 62 and row 245, so the taps land at y 184.5 (first row)
		// and 429.5 (second row).
		float band = list.getTop() + list.getWidth() / 20f + 12, row = (list.getWidth() - 20) / 4;
		tap(512, band + row * 1.5f);
		assertEquals("http://127.0.0.1:8089/fcad/welcome.html", shadowOf(activity).getNextStartedActivity().getDataString());
		tap(512, band + row / 2);
		// With no app installed, the first row opens the market page of its package; once a
		// launcher activity is registered for that package, the same row starts the app instead.
		assertEquals("market://details?id=com.melvarex.kiosque", shadowOf(activity).getNextStartedActivity().getDataString());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.melvarex.kiosque");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.melvarex.kiosque";
		info.activityInfo.name = "com.melvarex.kiosque.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
		tap(512, band + row / 2);
		assertEquals("com.melvarex.kiosque", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		click(c.infoPopup, "Fermer");
		assertNull(c.infoPopup);
	}

	@Test
	public void subscriptionUnlocksPricedIssuesAndHidesSubscribeButton()
	{
		MozzoIssue priced = c.contentStore.storeIssues.get(1);
		assertEquals(View.VISIBLE, find(c.store.info, "S'abonner").getVisibility());
		// An unlock with the "all" argument and empty lists makes the priced second issue
		// downloadable and hides the subscribe button; lockSubscription brings back both.
		c.unlockSubscription("2012-01-01", "", "all", new ArrayList<String>(), new ArrayList<ArrayList<String>>());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, find(c.store.info, "S'abonner").getVisibility());
		assertEquals(GenericConsts.DOWNLOAD_TEXT, c.store.actionText(priced));
		c.lockSubscription();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, find(c.store.info, "S'abonner").getVisibility());
		assertEquals(GenericConsts.BUY_TEXT, c.store.actionText(priced));
	}

	@Test
	public void downloadWithoutServiceShowsItsDialog()
	{
		// With no remote service the download cannot start, and the download error dialog is shown
		// instead.
		c.remoteService = null;
		c.downloadIssue(free);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GenericConsts.DIALOG_DOWNLOAD_ERROR, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void networkErrorLeavesTheDownloadPopupOpen()
	{
		// With this domain the download's requests fail; the popup must still be open after the
		// downloading flag clears and the looper has idled 500 ms.
		free.domain = "http://127.0.0.1:1/";
		tapFirstCover();
		StartApp.waitFor(() -> c.downloadPopup != null, 10000);
		StartApp.waitFor(() -> !free.downloading, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotNull(c.downloadPopup);
		assertFalse(free.isOnHD(activity));
		click(c.downloadPopup, "Fermer");
		assertNull(c.downloadPopup);
	}
}
