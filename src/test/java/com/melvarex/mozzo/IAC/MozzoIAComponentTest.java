/*
 * Opens issue 1001 in ReadIssueActivity and drives its interactive components as a user would:
 * taps at page coordinates, web links and their rules, embedded and native video, sound and
 * fullscreen activities. openIssue copies the fixture issue into MOZZO_DIR and writes the .mz
 * built from it. It registers media info so Robolectric's players can prepare those files, and
 * keeps the last player created. Then it starts the reader. tap converts page units to window
 * pixels and sends the touch through the activity, so the components' own hit testing picks the
 * zone. The checks go through Robolectric shadows: loaded URLs and data, started intents, dialogs
 * and player states.
 */
package com.melvarex.mozzo.IAC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.StartApp;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideoView;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.stubserver.MzBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;

/** The components of issue 1001, each activated by a tap on its zone in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MozzoIAComponentTest.LaidOutWebView.class)
public class MozzoIAComponentTest
{
	/** Robolectric's WebView hands its frame to an engine that is not there: this one keeps it, as a View does. */
	@Implements(WebView.class)
	public static class LaidOutWebView extends ShadowWebView
	{
		/**
		 * The WebView this shadow stands in for. setFrame is forwarded to it.
		 */
		@RealObject WebView real;
		
		@Implementation
		protected boolean setFrame(int l, int t, int r, int b) { return reflector(ViewFrame.class, real).setFrame(l, t, r, b); }
	}
	
	@ForType(View.class)
	interface ViewFrame { @Direct boolean setFrame(int l, int t, int r, int b); }
	
	/**
	 * The issue's files in the repository. They are copied to DIR, and an .mz is built from them
	 * for each test.
	 */
	private static final File ISSUE = new File("stubs/data/issues/1001");
	private static final File DIR = new File(MozzoConsts.MOZZO_DIR, "1001");
	private ReadIssueActivity reader;
	private MozzoMagView mag;
	/** The last player made: the sounds' ones in the tests that play a sound. */
	private MediaPlayer player;
	
	@Before
	public void openIssue() throws Exception
	{
		// Directories named "pages" are not copied (see copy). Other files are replaced if a
		// previous test left them.
		copy(ISSUE, DIR);
		try (FileOutputStream out = new FileOutputStream(new File(MozzoConsts.MOZZO_DIR, "1001.mz")))
		{
			// The reader opens issue 1001 from this .mz file, found under MOZZO_DIR by content id.
			out.write(MzBuilder.build(ISSUE));
		}
		// The web component URLs checked below carry AppID=100 from this value.
		GenericConsts.APP_ID = "100";
		// what the players find in those files
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(DIR, "son.wav").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + new File(DIR, "film.mp4").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the players answer a call in a wrong state as a device does
		ShadowMediaPlayer.setCreateListener((p, shadow) -> { player = p; shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); });
		reader = Robolectric.buildActivity(ReadIssueActivity.class, new Intent().putExtra("CONTENT_ID", "1001")).setup().get();
		mag = reader.controller.magView;
		// Lets the posts made while the activity was set up run, so the page is laid out before
		// the first tap.
		idle();
	}
	
	private static void copy(File from, File to) throws Exception
	{
		to.mkdirs();
		for (File f : from.listFiles())
		{
			// Recursion copies nested directories, except any named "pages" at any depth.
			if (f.isDirectory() && !f.getName().equals("pages"))
				copy(f, new File(to, f.getName()));
			else if (f.isFile())
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	private static void idle()
	{
		// Runs every main-looper task due in the next 500 ms of looper time, including delayed
		// posts such as animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
	
	/** A real tap at (x, y) in page units of the current page, through the activity. */
	private void tap(float x, float y)
	{
		RectF r = mag.getPageRect(mag.mzFile.pages.get(mag.currentPage));
		int[] loc = new int[2];
		mag.getLocationInWindow(loc);
		// Page units are scaled by the page-to-picture ratios, then offset by the page rect and
		// the view's place in the window. For example, x = 570 becomes loc[0] + r.left + 570 ×
		// m_wRatioForPicto.
		float sx = loc[0] + r.left + x * mag.m_wRatioForPicto, sy = loc[1] + r.top + y * mag.m_hRatioForPicto;
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		// The UP comes 50 ms after the DOWN at the same point, so it reads as a tap rather than a
		// long press or a drag.
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		idle();
	}
	
	/** The page a web view shows: markup given to loadData ends at a '#', which a data: URL takes for its fragment. */
	private static String shown(WebView v)
	{
		// Markup loaded with a base URL is returned whole. Only loadData needs the '#' cut.
		if (shadowOf(v).getLastLoadDataWithBaseURL() != null)
			return shadowOf(v).getLastLoadDataWithBaseURL().data;
		// The split keeps what comes before the first '#': "a#b#c" gives "a".
		return shadowOf(v).getLastLoadData().data.split("#", 2)[0];
	}
	
	/** A component of the page shown, made from its JSON as the page makes it. */
	private MozzoIAComponent make(String name, String type, String effect, JSONObject properties) throws Exception
	{
		JSONObject json = new JSONObject().put("Name", name).put("Type", type).put("Effect", effect).put("BackColor", "#2020D0")
			.put("Zone", new JSONObject("{\"X\":0,\"Y\":0,\"Width\":400,\"Height\":300}")).put("Properties", properties);
		// Built for the current page, as the reader builds the components of the page it shows.
		return MozzoIAComponentFactory.instanciate(reader, json, mag.mzFile, mag.mzFile.pages.get(mag.currentPage), mag, mag.currentPage);
	}
	
	@SuppressWarnings("unchecked")
	private <T extends View> T child(Class<T> c)
	{
		// Returns the first child of the given class, or null. The tests use null to mean the
		// component's view was closed.
		for (int i = 0; i < mag.getChildCount(); i++)
			if (c.isInstance(mag.getChildAt(i)))
				return (T) mag.getChildAt(i);
		return null;
	}
	
	private Intent nextStarted()
	{
		// Removes the intent from the queue, so each call returns the next activity start, or null
		// when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
	
	@Test
	public void buttonOpensLinkedWebWithKeysAndRunsItsRule() throws Exception
	{
		// This point falls in the zone of the button named "Jeu" on page 0.
		tap(570, 170);
		
		MozzoWebView web = child(MozzoWebView.class);
		assertNotNull(web);
		assertEquals("Jeu", web.component.name);
		// The inline web view gets AppID and Lang appended to the local file URL.
		assertEquals("file://" + DIR.getAbsolutePath() + "/jeu/index.html?AppID=100&Lang=en", shadowOf(web).getLastLoadedUrl());
		// laid out on its zone
		RectF r = mag.getPageRect(mag.mzFile.pages.get(0));
		// Zone left edge 100 and bottom 480 in page units, scaled as tap scales them and rounded
		// to whole pixels.
		assertEquals(Math.round(r.left + 100 * mag.m_wRatioForPicto), web.getLeft());
		assertEquals(Math.round(r.top + 480 * mag.m_hRatioForPicto), web.getBottom());
		// the rule activated the sound
		assertTrue(player.isPlaying());
		
		// a tap on the page outside every zone closes it
		tap(700, 950);
		assertNull(child(MozzoWebView.class));
		// leaving the reader silences the sound
		reader.controller.destroy();
		// END is the state after release, so destroying the controller is expected to release the
		// sound player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
	
	@Test
	public void webRulesLinkAppliesItsRules()
	{
		tap(200, 200);
		MozzoWebView web = child(MozzoWebView.class);
		assertNotNull(web);
		assertEquals("file://" + DIR.getAbsolutePath() + "/jeu/index.html?AppID=100&Lang=en", shadowOf(web).getLastLoadedUrl());
		
		// false tells the WebView to load an ordinary URL itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/"));
		// a malformed payload is swallowed
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mozzorules://[{"));
		assertEquals(0, mag.currentPage);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mozzorules://[{\"Action\":\"GoToPage\",\"Page\":1}]"));
		idle();
		assertEquals(1, mag.currentPage);
		assertNull(child(MozzoWebView.class));
	}
	
	@Test
	public void fullscreenButtonsOpenMailChooserAndFullscreenWeb()
	{
		// the corner of the ellipse's box is outside it
		tap(470, 570);
		// A tap outside the ellipse reaches no component, so no activity is started.
		assertNull(nextStarted());
		
		tap(580, 640);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "redaction@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The test expects the controller to be flagged so the reader is not torn down while the
		// chooser is up.
		assertTrue(reader.controller.doNotDestroy);
		
		tap(230, 610);
		Intent intent = nextStarted();
		assertEquals(MozzoFullscreenWeb.class.getName(), intent.getComponent().getClassName());
		MozzoFullscreenWeb full = Robolectric.buildActivity(MozzoFullscreenWeb.class, intent).setup().get();
		// Unlike the inline view, the fullscreen web view loads the file URL without the AppID and
		// Lang keys.
		assertEquals("file://" + DIR.getAbsolutePath() + "/jeu/index.html", shadowOf(full.webView).getLastLoadedUrl());
	}
	
	@Test
	public void videoShowsThePlatformPlayerThenGoesFullscreen() throws Exception
	{
		mag.goToPage(1, false);
		idle();
		tap(500, 500);
		MozzoVideoView video = child(MozzoVideoView.class);
		assertNotNull(video);
		// Saves the reader with its inline player as target/screens/reader-video-inline.png (see
		// StartApp.save).
		StartApp.save("reader-video-inline", reader);
		String html = shown(video);
		assertTrue(html, html.contains("src=\"http://www.youtube.com/embed/M7lc1UVf-VE\""));
		// The embed markup is expected to be sized to the view's laid-out width and height.
		assertTrue(html, html.contains("width=" + video.getWidth() + " height=" + video.getHeight()));
		assertTrue(html, html.contains("loop=\"1\""));
		
		// a short link, and the other platforms, whose markup holds a '#' before the player
		String[][] cases = {
			{ "YouTube", "https://youtu.be/M7lc1UVf-VE?t=10", "src=\"http://www.youtube.com/embed/M7lc1UVf-VE\"" },
			{ "DailyMotion", "http://www.dailymotion.com/embed/video/x7", "<iframe src=\"http://www.dailymotion.com/embed/video/x7\"" },
			{ "Vimeo", "76979871", "src=\"http://player.vimeo.com/video/76979871\"" },
			{ "BrightCove", "vid\"1", "<param name=\"@videoPlayer\" value=\"vid&quot;1\" />" } };
		// Each case builds the view directly instead of tapping, to check that platform's markup.
		// Quotes in an id are expected to be escaped as &quot;.
		for (String[] c : cases)
		{
			MozzoIAC_Video comp = (MozzoIAC_Video) make("V", "Video", "None", new JSONObject().put("Platform", c[0]).put("Link", c[1]).put("BrightCoveID", "p").put("BrightCoveKey", "k"));
			MozzoVideoView v = new MozzoVideoView(reader, mag.mzFile.pages.get(1), comp, mag);
			mag.addView(v);
			v.layout();
			assertTrue(c[0] + ": " + shown(v), shown(v).contains(c[2]));
			mag.removeView(v);
		}
		// the Alpha entry effect covers the player with the component's colour, half faded halfway
		MozzoVideoView fading = new MozzoVideoView(reader, mag.mzFile.pages.get(1), (MozzoIAC_Video) make("V", "Video", "Alpha", new JSONObject().put("Platform", "Vimeo").put("Link", "1")), mag);
		mag.addView(fading);
		fading.layout();
		// Halfway through the Alpha effect the overlay alpha is expected near 255 × 0.5 = 127.5,
		// and the check allows a delta of 2.
		fading.setEffectInterpolation(0.5f);
		Bitmap shot = Bitmap.createBitmap(fading.getWidth(), fading.getHeight(), Bitmap.Config.ARGB_8888);
		fading.draw(new Canvas(shot));
		assertEquals(127, Color.alpha(shot.getPixel(fading.getWidth() / 2, fading.getHeight() / 2)), 2);
		mag.removeView(fading);
		
		// a tap closes it and opens the fullscreen player
		tap(500, 500);
		assertNull(child(MozzoVideoView.class));
		Intent intent = nextStarted();
		assertEquals(MozzoFullscreenVideo.class.getName(), intent.getComponent().getClassName());
		MozzoFullscreenVideo full = Robolectric.buildActivity(MozzoFullscreenVideo.class, intent).setup().get();
		idle();
		// The fullscreen player shows the same video as the inline one.
		assertTrue(shown(full.videoView).contains("youtube.com/embed/M7lc1UVf-VE"));
	}
	
	@Test
	public void buttonsLinkedSoundStopsWithTheReader()
	{
		mag.goToPage(1, false);
		idle();
		// The point of a button on page 1 whose linked sound is expected to start playing.
		tap(550, 150);
		assertTrue(player.isPlaying());
		reader.controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
	
	private static void surfaceCreated(MozzoFullscreenRealVideoView v)
	{
		// Robolectric creates no surface on its own. Calling the holder's callbacks stands for the
		// system creating it, which is what lets the view start its player.
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(v.getHolder());
		idle();
	}
	
	@Test
	public void nativeVideoPlaysInlineAndFullscreen()
	{
		mag.goToPage(1, false);
		idle();
		tap(500, 770);
		MozzoRealVideoView inline = child(MozzoRealVideoView.class);
		assertNotNull(inline);
		surfaceCreated(inline.video);
		assertTrue(inline.video.isPlaying());
		
		// A double tap on the inline video closes it and starts the fullscreen activity.
		inline.onDoubleTap(0, 0);
		assertNull(child(MozzoRealVideoView.class));
		Intent intent = nextStarted();
		assertEquals(MozzoFullscreenRealVideo.class.getName(), intent.getComponent().getClassName());
		MozzoFullscreenRealVideo full = Robolectric.buildActivity(MozzoFullscreenRealVideo.class, intent).setup().get();
		surfaceCreated(full.videoView);
		assertTrue(full.videoView.isPlaying());
		
		// a file that cannot be read: dialog 1017, whose button leaves
		new File(DIR, "film.mp4").delete();
		// After the file is deleted, preparing a player on this data source throws, which leads to
		// the error dialog.
		ShadowMediaPlayer.addException(DataSource.toDataSource("file://" + new File(DIR, "film.mp4").getAbsolutePath()), new java.io.IOException("absent"));
		full = Robolectric.buildActivity(MozzoFullscreenRealVideo.class, intent).setup().get();
		surfaceCreated(full.videoView);
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(full.isFinishing());
		// its player, which could not be prepared, is released all the same, and a second unload
		// finds it released
		full.videoView.unload();
		full.videoView.unload();
		// player is the last one created, the fullscreen view's. The test expects END after two
		// unload calls.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
	
	@Test
	public void httpsLinksAreLoadedFromTheWeb() throws Exception
	{
		String page = "https://www.example.com/jeu.html";
		MozzoIAC_Web web = (MozzoIAC_Web) make("W", "Web", "None", new JSONObject().put("URL", page));
		// Activated directly instead of by a tap, because this component is not on the issue's
		// pages.
		web.activate(mag, mag.mzFile.pages.get(0), false);
		assertEquals(page, shadowOf(child(MozzoWebView.class)).getLastLoadedUrl());
		// The fullscreen activity reads its component from this static WeakReference, so it is
		// built here without an intent.
		MozzoFullscreenWeb.component = new WeakReference<MozzoIAC_Web>(web);
		assertEquals(page, shadowOf(Robolectric.buildActivity(MozzoFullscreenWeb.class).setup().get().webView).getLastLoadedUrl());
		
		String film = "https://www.example.com/film.mp4";
		// Registered so the shadow player can prepare the remote URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(film), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MozzoFullscreenRealVideo.component = new WeakReference<MozzoIAC_Video>((MozzoIAC_Video) make("F", "Video", "None", new JSONObject().put("Platform", "Explicit").put("Link", film)));
		// The fullscreen native video also takes the issue file from a static WeakReference.
		MozzoFullscreenRealVideo.mzFile = new WeakReference<MozzoMzFile>(mag.mzFile);
		MozzoFullscreenRealVideo full = Robolectric.buildActivity(MozzoFullscreenRealVideo.class).setup().get();
		surfaceCreated(full.videoView);
		assertTrue(full.videoView.isPlaying());
	}
	
	@Test
	public void inlineVideoThatCannotLoadSaysSo() throws Exception
	{
		// Registered before the tap, so the inline player fails from its first prepare.
		ShadowMediaPlayer.addException(DataSource.toDataSource("file://" + new File(DIR, "film.mp4").getAbsolutePath()), new java.io.IOException("absent"));
		mag.goToPage(1, false);
		idle();
		tap(500, 770);
		surfaceCreated(child(MozzoRealVideoView.class).video);
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(GenericConsts.DIALOG_VIDEO_ERROR, shadowOf(d).getMessage().toString());
	}
}
