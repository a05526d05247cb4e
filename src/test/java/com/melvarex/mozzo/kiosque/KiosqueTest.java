/*
 * Exercises the kiosque login reached from the library screen's header, against StubServer. A good
 * login opens a KiosqueActivity whose shelves list the kiosque's issues; a wrong password or an
 * empty field is refused with a dialog; the last good login is kept for offline use; and a shelf
 * button gets, downloads and opens an issue. Each test starts from a library screen opened by
 * PaymentTest.startLibrary with the market bound, and tearDown destroys every opened screen
 * through PaymentTest.closeAll.
 */
package com.melvarex.mozzo.kiosque;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.R;
import com.melvarex.mozzo.StartApp;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.KiosqueActivity;
import com.melvarex.mozzo.generic.KiosqueController;
import com.melvarex.mozzo.generic.LibraryActivity;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.payment.PaymentTest;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.FCGestureFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A 600x900 dp portrait screen at mdpi, where one dp is one pixel, so the shelves get the same
 * layout in each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp-port-mdpi")
public class KiosqueTest
{
	private LibraryActivity library;

	@Before
	public void setUp()
	{
		// The server is started if needed and then reset before each test; the hit counts asserted
		// later, such as a single login call, rely on this.
		StubServer.start();
		StubServer.reset();
		library = PaymentTest.startLibrary(true, null);
	}

	@After
	public void tearDown()
	{
		PaymentTest.closeAll();
	}

	/** Fills the login dialog of the library's header and connects: the kiosque screen it opens, or null. */
	private KiosqueActivity login(String user, String password)
	{
		library.controller.header.kiosqueLogin.performClick();
		// The latest dialog is the login dialog that the click has just opened; its fields are
		// filled before connecting.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.kiosque_login)).setText(user);
		((EditText) dialog.findViewById(R.id.kiosque_pwd)).setText(password);
		dialog.findViewById(R.id.kiosque_connect).performClick();
		Intent[] next = new Intent[1];
		// Waits until either a screen has been started, caught in the one-element array because a
		// lambda cannot assign a local, or a newer dialog has replaced the login dialog, which is
		// how a refusal shows.
		waitFor(() -> (next[0] = shadowOf(library).getNextStartedActivity()) != null || ShadowDialog.getLatestDialog() != dialog, 10000);
		if (next[0] == null)
			return null;
		// The new screen goes first in PaymentTest.opened, so closeAll destroys it before the
		// library opened in setUp.
		ActivityController<KiosqueActivity> screen = Robolectric.buildActivity(KiosqueActivity.class, next[0]);
		PaymentTest.opened.add(0, screen);
		KiosqueActivity kiosque = screen.setup().get();
		KiosqueController c = (KiosqueController) kiosque.controller;
		// The kiosques served here hold three issues, so three shelf buttons show that the shelves
		// are built.
		waitFor(() -> c.contentStore.ready && c.kiosqueLibrary.buttons.size() == 3, 10000);
		return kiosque;
	}

	private static String shownText()
	{
		// Reads the message of the latest dialog, which tells a refused login apart from the
		// empty-field warning.
		return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
	}

	@Test
	public void goodLoginShowsTheKiosqueShelves()
	{
		KiosqueActivity kiosque = login("presse@exemple.fr", "journal");
		KiosqueController c = (KiosqueController) kiosque.controller;
		assertEquals("Kiosque Presse", c.kiosqueHeader.kiosqueName);
		assertEquals("2001 2002 2003", c.contentStore.storeIssues.get(0).contentId + " " + c.contentStore.storeIssues.get(1).contentId + " " + c.contentStore.storeIssues.get(2).contentId);
		assertTrue(c.contentStore.storeIssues.get(2).subscribed);
		assertTrue(StubServer.hits("/store/fetchContents.php").toString().contains("AppID=200"));
		// The third issue is subscribed, so once its state is known its button shows the download
		// text.
		waitFor(() -> GenericConsts.DOWNLOAD_TEXT.equals(((TextView) c.kiosqueLibrary.buttons.get(2)).getText().toString()), 5000);
		StartApp.save("kiosque", kiosque);
		// a fling's animation ends: the covers are drawn filtered again
		c.kiosqueLibrary.onSwipe(FCGestureFilter.SWIPE_UP, 0, 2000);
		// The upward swipe at velocity 2000 starts a fling animation; it is stepped by hand at
		// time 1000 and then at 1000 plus its duration, when animating must be false again.
		Animation fling = c.kiosqueLibrary.getAnimation();
		fling.initialize(1, 1, 1, 1);
		fling.getTransformation(1000, new Transformation());
		assertTrue(c.kiosqueLibrary.animating);
		fling.getTransformation(1000 + fling.getDuration(), new Transformation());
		assertFalse(c.kiosqueLibrary.animating);
		// a shelf image that cannot be read leaves the shelves out, the rest is drawn
		MozzoBitmapManager kept = MozzoBitmapManager.instance;
		// Only this one draw uses a new manager; the kept instance is put back straight after, as
		// the singleton is shared by the rest of the test and by closeAll.
		MozzoBitmapManager.instance = new MozzoBitmapManager();
		c.kiosqueLibrary.draw(new Canvas(Bitmap.createBitmap(c.kiosqueLibrary.getWidth(), c.kiosqueLibrary.getHeight(), Bitmap.Config.ARGB_8888)));
		MozzoBitmapManager.instance = kept;
		// closing the screen stops the shelves' animation thread
		PaymentTest.closeAll();
		waitFor(() -> !c.kiosqueLibrary.updateThread.isAlive(), 2000);
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefused()
	{
		assertNull(login("presse@exemple.fr", "faux"));
		assertEquals(GenericConsts.RES_STRING_LOGIN_ERROR, shownText());
		// An empty password is refused before any request, so the server sees only the first,
		// wrong attempt: one kiosqueLogin hit.
		assertNull(login("presse@exemple.fr", ""));
		assertEquals(GenericConsts.DIALOG_FILL_LOGIN, shownText());
		assertEquals(1, StubServer.hits("/store/kiosqueLogin.php").size());
	}

	@Test
	public void offlineTheLastLoginOpensTheCachedKiosques()
	{
		login("abonne@exemple.fr", "lecture");
		// the password is not kept in clear
		assertFalse(library.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE).getAll().toString().contains("lecture"));
		ConnectivityManager cm = (ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, login is checked against what was stored: a different password
		// is refused, and after the reset the right one opens the kiosques without any login
		// request.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(login("abonne@exemple.fr", "autre"));
		assertEquals(GenericConsts.RES_STRING_LOGIN_ERROR, shownText());
		StubServer.reset();
		KiosqueController c = (KiosqueController) login("abonne@exemple.fr", "lecture").controller;
		assertTrue(StubServer.hits("/store/kiosqueLogin.php").isEmpty());
		// kiosques holds both kiosques of this account, so the header's list has two entries.
		assertEquals(2, c.kiosques.length());
		// the header's list switches to the other kiosque
		c.showKiosqueList();
		// Item 1 is the second kiosque; choosing it loads another store, so ready is awaited again
		// before its first issue is read.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Kiosque Loisirs", c.kiosqueHeader.kiosqueName);
		waitFor(() -> c.contentStore.ready, 10000);
		assertEquals("2101", c.contentStore.storeIssues.get(0).contentId);
	}

	@Test
	public void aShelfButtonGetsDownloadsAndReadsAnIssue()
	{
		KiosqueActivity kiosque = login("presse@exemple.fr", "journal");
		KiosqueController c = (KiosqueController) kiosque.controller;
		// The second issue is not owned yet; clicking its button gets it through
		// getBySubscription, and it is owned by the time the download popup shows.
		MozzoIssue issue = c.contentStore.storeIssues.get(1);
		assertFalse(issue.owned);
		((View) c.kiosqueLibrary.buttons.get(1)).performClick();
		waitFor(() -> c.downloadPopup != null, 10000);
		assertTrue(issue.owned);
		assertTrue(StubServer.hits("/store/getBySubscription.php").get(0).contains("ContentID=2002"));
		// The download is over when the file is on disk, the downloading flag is off and the popup
		// has closed; only then does a second click open the reader.
		waitFor(() -> issue.isOnHD(kiosque) && !issue.downloading && c.downloadPopup == null, 30000);
		((View) c.kiosqueLibrary.buttons.get(1)).performClick();
		Intent[] read = new Intent[1];
		waitFor(() -> (read[0] = shadowOf(kiosque).getNextStartedActivity()) != null, 10000);
		assertEquals(ReadIssueActivity.class.getName(), read[0].getComponent().getClassName());
		assertEquals("2002", read[0].getStringExtra("CONTENT_ID"));
	}
}
