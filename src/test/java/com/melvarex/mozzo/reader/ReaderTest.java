/*
 * Robolectric tests that pack the stub issue 1001 into an .mz file, open it in ReadIssueActivity
 * and check what the reader draws and does. setUp writes the packed file and the loose files into
 * MozzoConsts.MOZZO_DIR before any activity exists. open starts the activity from an intent and
 * runs the main looper until idle. The tests then act through the controller, touch events or menu
 * items. shot saves the window as a PNG, and assertShowsPage maps a screen point back into the
 * stub page image to compare colours. The tests cover portrait and landscape page turns, zoom
 * tiles, favourites kept in the database, a device rotation and refused damaged headers.
 */
package com.melvarex.mozzo.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.R;
import com.melvarex.mozzo.StartApp;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.generic.Favoris;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.stubserver.MzBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
	/**
	 * Stub issue folder, relative to the working directory; its pages/page_0N.png images are the
	 * reference each screenshot is checked against.
	 */
	private static final File ISSUE = new File("stubs/data/issues/1001");
	
	@Before
	public void setUp() throws Exception
	{
		// mkdirs also creates MOZZO_DIR itself if needed, so the write and the copies below have a
		// folder to land in.
		new File(MozzoConsts.MOZZO_DIR, "1001").mkdirs();
		write("1001.mz", MzBuilder.build(ISSUE));
		// published.json and the images beside it, as unzipped from 1001.zip
		for (File f : ISSUE.listFiles(File::isFile))
			Files.copy(f.toPath(), new File(MozzoConsts.MOZZO_DIR, "1001/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// These static drawable ids are filled in before every test, ahead of any activity being
		// built.
		MozzoConsts.RES_DRAW_CLOSE = R.drawable.close;
		GenericConsts.RES_DRAW_POUBELLE = R.drawable.poubelle;
		GenericConsts.RES_DRAW_ADD_FAV_STAR = R.drawable.add_fav_star;
	}
	
	/**
	 * Creates or overwrites the named file in MOZZO_DIR; try-with-resources closes the stream even
	 * when write throws.
	 */
	private static void write(String name, byte[] data) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(new File(MozzoConsts.MOZZO_DIR, name)))
		{
			out.write(data);
		}
	}
	
	private static ReadIssueActivity open(String contentId)
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadIssueActivity.class);
		i.putExtra("CONTENT_ID", contentId).putExtra("NAME", "Numéro").putExtra("PUBDATE", "2024-01-01")
			.putExtra("DOMAIN", "http://127.0.0.1:8089/files/").putExtra("SLIDEMODE", "0").putExtra("SCROLLMODE", "0");
		// setup() drives create, start and resume; idling the main looper afterwards runs the work
		// posted during start-up, so callers see a laid-out reader.
		ReadIssueActivity a = Robolectric.buildActivity(ReadIssueActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}
	
	/**
	 * A 200 px leftward drag at height y: down at x 300, move to 200, up at 100, over 40 ms, then
	 * the looper runs what the gesture posted.
	 */
	private static void swipeLeft(Activity a, float y)
	{
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** The reader's window, saved as PNG and read back. */
	private static Bitmap shot(Activity a, String name) throws Exception
	{
		// StartApp.save writes the activity's window to a file; the PNG is read back so pixels are
		// checked as saved.
		byte[] png = Files.readAllBytes(StartApp.save(name, a).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}
	
	/** The colour the reader shows at (x, y) of magView must be the source page's colour there. */
	private static void assertShowsPage(MozzoMagView mag, Bitmap shot, int pageNum, float x, float y) throws Exception
	{
		// getPageRect gives the page's on-screen rectangle, or null when that page is not shown,
		// which fails the check below.
		MozzoPage page = mag.mzFile.pages.get(pageNum);
		RectF r = mag.getPageRect(page);
		assertNotNull("page " + pageNum + " shown", r);
		// Page index 0 maps to page_01.png, so the name only holds for pages 1 to 9.
		byte[] png = Files.readAllBytes(new File(ISSUE, "pages/page_0" + (pageNum + 1) + ".png").toPath());
		Bitmap src = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The screen point is mapped into source pixels through the page rectangle and the picto
		// ratios; with r.left 0 and m_wRatioForPicto 0.5, x 40 reads source column 80.
		int expected = src.getPixel((int)((x - r.left) / mag.m_wRatioForPicto), (int)((y - r.top) / mag.m_hRatioForPicto));
		int actual = shot.getPixel((int)x, (int)y);
		// Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored and each channel may
		// differ by 8 to allow for scaling.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals("page " + pageNum + " colour", (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 8);
	}
	
	@Test
	public void opensIssueAndTurnsPagesInPortrait() throws Exception
	{
		ReadIssueActivity a = open("1001");
		MozzoMagView mag = a.controller.magView;
		assertFalse(mag.landscape);
		assertEquals(3, mag.mzFile.pages.size());
		assertShowsPage(mag, shot(a, "reader-portrait-p1"), 0, 40, mag.magHeight / 2);
		
		// a tap on the zone of the web component "Jeu" (100,120 320x360) opens its view over the page
		RectF r = mag.getPageRect(mag.mzFile.pages.get(0));
		// Source point (260, 300) lies inside the component's zone, which spans x 100 to 420 and y
		// 120 to 480, scaled to screen by the same ratios.
		a.controller.onSingleTap(r.left + 260 * mag.m_wRatioForPicto, r.top + 300 * mag.m_hRatioForPicto);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mag.routeEventsToActivated);
		// The opened component view is expected to be magView's last child.
		MozzoIACView web = (MozzoIACView) mag.getChildAt(mag.getChildCount() - 1);
		assertEquals("Jeu", web.getComponent().name);
		
		swipeLeft(a, 200);
		assertEquals(1, mag.currentPage);
		// Turning the page detaches the component view from its parent.
		assertNull(((View) web).getParent());
		assertShowsPage(mag, shot(a, "reader-portrait-p2"), 1, 40, mag.magHeight / 2);
		
		// Back finishes the activity with RESULT_OK.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
	
	@Test
	public void showsTwoPagesInLandscape() throws Exception
	{
		RuntimeEnvironment.setQualifiers("+land");
		ReadIssueActivity a = open("1001");
		MozzoMagView mag = a.controller.magView;
		assertTrue(mag.landscape);
		assertEquals(2, mag.getShownPages().size());
		Bitmap shot = shot(a, "reader-landscape");
		// Points 20 px left and right of the middle fall on pages 0 and 1 of the spread.
		assertShowsPage(mag, shot, 0, mag.magWidth / 2 - 20, mag.magHeight / 2);
		assertShowsPage(mag, shot, 1, mag.magWidth / 2 + 20, mag.magHeight / 2);
		
		swipeLeft(a, 150);
		assertEquals(2, mag.currentPage);
		// After the swipe the spread starts at page 2, the last of three, which is shown alone.
		assertEquals(Arrays.asList(mag.mzFile.pages.get(2)), mag.getShownPages());
	}
	
	@Test
	public void zoomedPageIsDrawnFromItsTiles() throws Exception
	{
		ReadIssueActivity a = open("1001");
		MozzoMagView mag = a.controller.magView;
		MozzoPage page = mag.mzFile.pages.get(0);
		// Zoom by 3 about the middle of the view.
		a.controller.onScale(mag.magWidth / 2, mag.magHeight / 2, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mag.zooming);
		Bitmap shot = shot(a, "reader-zoomed");
		
		RectF r = mag.getPageRect(page);
		// The null result shows the stored page image cannot serve the zoomed size, so the page
		// must come from hd_tiles.
		assertNull("the half-size page image is too small", page.getBitmapForSize(Math.round(r.width()), Math.round(r.height()), false));
		int loaded = 0;
		for (MozzoTile tile : page.hd_tiles)
			loaded += tile.bmp != null ? 1 : 0;
		// Some tiles but not all must hold a bitmap after the zoom.
		assertTrue(loaded > 0 && loaded < page.hd_tiles.size());
		assertShowsPage(mag, shot, 0, mag.magWidth / 2, mag.magHeight / 2);
		// Point (5, 5) checks the view's corner as well as its middle.
		assertShowsPage(mag, shot, 0, 5, 5);
	}
	
	@Test
	public void favouritesAreKeptOpenedAndDeleted() throws Exception
	{
		ReadIssueActivity a = open("1001");
		// The favourite is added while page 2 is shown, which is the PageNum the database row must
		// then hold.
		a.controller.magView.goToPage(2, false);
		shadowOf(a).clickMenuItem(1);
		ViewGroup panel = (ViewGroup) a.favoris.getChildAt(0);
		panel.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 3 of the favourites panel is expected to be the edit form the click above opened.
		Favoris.FavEntryEdit edit = (Favoris.FavEntryEdit) panel.getChildAt(3);
		edit.descriptionEdit.setText("Sommaire d'été");
		edit.okButton.performClick();
		// One second of looper time lets the save and the panel update run before the database is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StartApp.save("reader-favoris", a);
		Cursor c = MozzoDatabase.selectIfExists("FCCS_Favoris", new String[] {"PageNum", "Description"}, "ContentID = ?", new String[] {"1001"}, null, null, null, false);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		assertEquals("Sommaire d'été", c.getString(1));
		c.close();
		a.finish();
		
		ReadIssueActivity b = open("1001");
		// A fresh activity starts on page 0, so reaching page 2 below can only come from the
		// favourite.
		assertEquals(0, b.controller.magView.currentPage);
		shadowOf(b).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Index 2 of the panel is the list of saved entries, one per favourite.
		ViewGroup scroller = (ViewGroup) ((ViewGroup) b.favoris.getChildAt(0)).getChildAt(2);
		assertEquals(1, scroller.getChildCount());
		int[] pos = new int[2];
		scroller.getLocationOnScreen(pos);
		// A tap 10 px right of and 32 px below the list's screen origin lands on its only entry
		// and jumps to the saved page.
		b.controller.onSingleTap(pos[0] + 10, pos[1] + 32);
		assertEquals(2, b.controller.magView.currentPage);
		
		scroller.getChildAt(0).performClick();
		// Clicking the entry itself removes the row; selectIfExists then returns null rather than
		// an empty cursor.
		assertNull(MozzoDatabase.selectIfExists("FCCS_Favoris", new String[] {"PageNum"}, "ContentID = ?", new String[] {"1001"}, null, null, null, false));
	}
	
	@Test
	public void turningTheDeviceKeepsThePage() throws Exception
	{
		// Only CONTENT_ID is passed here, unlike open(), and the looper is not idled before the
		// page change.
		ActivityController<ReadIssueActivity> c = Robolectric.buildActivity(ReadIssueActivity.class, new Intent().putExtra("CONTENT_ID", "1001")).setup();
		c.get().controller.magView.goToPage(2, false);
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange rebuilds the activity under the landscape qualifier, so magView is
		// read again from the new controller.
		MozzoMagView mag = c.configurationChange().visible().get().controller.magView;
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mag.landscape);
		assertEquals(2, mag.currentPage);
		// Page 2 is checked at a quarter of the width, the left half of the landscape view.
		assertShowsPage(mag, shot(c.get(), "reader-turned-landscape"), 2, mag.magWidth / 4, mag.magHeight / 2);
	}
	
	@Test
	public void damagedHeaderIsRefused() throws Exception
	{
		// Read as a four-byte big-endian length, the first header claims 32512 bytes with 2 left,
		// and the second claims 4 followed by text that is not JSON.
		byte[][] damaged = {
			{0, 0, 0x7F, 0, '{', '}'},                            // length beyond the file
			{0, 0, 0, 4, 'n', 'o', 'p', 'e'} };                   // not JSON
		for (byte[] data : damaged)
		{
			write("bad.mz", data);
			try
			{
				// Each damaged file must make the constructor throw IOException; any other
				// exception escapes and fails the test.
				new MozzoMzFile("bad");
				fail("damaged header accepted");
			}
			catch (java.io.IOException e) { }
		}
		// The last file written, the non-JSON one, is still in place, so the reader must finish at
		// once with RESULT_CANCELED.
		ReadIssueActivity a = open("bad");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
