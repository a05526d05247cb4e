/*
 * Runs the whole app against StubServer from AppSplashScreen to LibraryActivity, and provides
 * helpers the other tests import. startToLibrary builds each screen from the intent the previous
 * one started, and draws frames while waiting. waitFor is the loop that drives the main looper and
 * moves the fake clock on. show prints a screen's visible texts, and for the library its store and
 * library issues, then saves a PNG through save. bindDownloadService must run before the library
 * is reached so its binding to RemoteService succeeds.
 */
package com.melvarex.mozzo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.LibraryActivity;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Start harness (not a test): runs the app against the stand-in server, from the splash through
 * the ad to the library, prints what each screen shows and saves it as target/screens/NAME.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		LibraryActivity library = startToLibrary(true);
		// The library is printed only once its content store has loaded, within 20 s.
		waitFor(() -> library.controller.contentStore.ready, 20000);
		show("library", library);
	}

	/** The system's part: binding LibraryController to the real download service. */
	public static void bindDownloadService()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RemoteService.class);
		// Builds and creates the real service so that onBind returns its actual binder.
		RemoteService service = Robolectric.buildService(RemoteService.class, intent).create().get();
		// From here on, bindService for this component name receives that binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), service.onBind(intent));
	}

	/** Starts the server, launches AppSplashScreen and follows the screens it opens to the library. */
	@SuppressWarnings("unchecked")
	public static LibraryActivity startToLibrary(boolean print) throws ClassNotFoundException
	{
		StubServer.start();
		// Issues and downloads go under the emulated external storage.
		MozzoConsts.MOZZO_DIR = Environment.getExternalStorageDirectory() + "/Mozzo/";
		bindDownloadService();
		Activity screen = Robolectric.buildActivity(AppSplashScreen.class).setup().get();
		while (!(screen instanceof LibraryActivity))
		{
			if (print)
				show(screen.getClass().getSimpleName(), screen);
			Activity from = screen;
			Intent[] next = new Intent[1];
			// the system draws frames (the ad's timer starts once its image is drawn)
			waitFor(() -> (frame(from) != null) && ((next[0] = shadowOf(from).getNextStartedActivity()) != null), 20000);
			// The next screen is built from the started intent's own class and extras, as the
			// system would start it.
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup().get();
		}
		return (LibraryActivity) screen;
	}

	/**
	 * Runs the main looper one task at a time (moving its clock on when nothing is due) until the
	 * condition holds, at most ms of real time.
	 */
	public static void waitFor(BooleanSupplier condition, long ms)
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			// The limit is in real time, while the looper runs on Robolectric's fake clock.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Running one task at a time lets the condition be checked after each task.
			if (!looper.isIdle())
				looper.runOneTask();
			else
			{
				// With nothing due, the fake clock moves 20 ms for each 10 ms of real sleep.
				// Delayed tasks such as the splash's wait then come due without waiting their full
				// real time, while background threads still get time to answer.
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					throw new AssertionError(e);
				}
			}
		}
	}

	private static Bitmap frame(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// At least 1 px each way, because Bitmap.createBitmap rejects a zero width or height.
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		if (root.isLayoutRequested())
		{
			// A pending layout is done at the current size, so the frame shows the latest views
			// rather than stale ones.
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	/** Prints what the screen shows and saves it as PNG. */
	public static void show(String name, Activity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): "
				+ ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());
		print(root, "  ");
		if (activity instanceof LibraryActivity)
		{
			LibraryController c = ((LibraryActivity) activity).controller;
			for (MozzoIssue issue : c.contentStore.storeIssues)
				System.out.println("  store: " + issue.name + " (" + issue.publicationDate + ", " + issue.price + " " + issue.ccy + ")" + (issue.isOnHD(activity) ? " on disk" : ""));
			for (MozzoIssue issue : c.contentStore.storeIssuesSpecial)
				System.out.println("  store, special: " + issue.name + " (" + issue.price + " " + issue.ccy + ")");
			for (MozzoIssue issue : c.contentStore.libraryIssues)
				System.out.println("  library: " + issue.name);
		}
		save(name, activity);
	}

	private static void print(View v, String indent)
	{
		// Returning here skips the whole subtree of a hidden view, not just the view.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}

	public static File save(String name, Activity activity)
	{
		return save(name, frame(activity));
	}

	public static File save(String name, Bitmap bmp)
	{
		// The "screens" system property can move the output directory away from target/screens.
		File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e)
		{
			// A failed write fails the calling test instead of going unnoticed.
			throw new AssertionError(e);
		}
		System.out.println("  saved " + file);
		return file;
	}
}
