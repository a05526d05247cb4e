/*
 * Stand-in for Smart AdServer's SDK utilities (logging, orientation, threads), as SASAdView uses them.
 */
package com.smartadserver.android.library.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SASUtil
{
	private static final String TAG = "SASUtil";

	private static boolean sLogging = false;

	public static void enableLogging()
	{
		sLogging = true;
	}

	/** Debug messages are logged only once logging is enabled. */
	public static void logDebug(String tag, String message)
	{
		if (sLogging)
		{
			Log.d(tag, message);
		}
	}

	public static void logInfo(String message)
	{
		Log.i(TAG, message);
	}

	/** The ActivityInfo.SCREEN_ORIENTATION_* value of the orientation in effect now. */
	public static int getScreenOrientation(Context context)
	{
		int orientation = context.getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** Index of the view in its parent, -1 without a parent. */
	public static int getViewIndexInParent(View view)
	{
		return view.getParent() instanceof ViewGroup ? ((ViewGroup) view.getParent()).indexOfChild(view) : -1;
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Rotation of the screen in degrees: 0, 90, 180 or 270. */
	public static int getRotation(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getRotation() * 90;
	}
}
