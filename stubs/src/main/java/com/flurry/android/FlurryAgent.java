/*
 * Stand-in for Flurry's analytics agent: events are written to the log with the key of the open
 * session (null when none is open).
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
	private static String apiKey = null;
	private static int sessions = 0;

	public static synchronized void onStartSession(Context context, String key)
	{
		apiKey = key;
		sessions++;
	}

	public static synchronized void onEndSession(Context context)
	{
		if (--sessions == 0)
			apiKey = null;
	}

	public static synchronized void onEvent(String eventId, Map<String, String> parameters)
	{
		Log.i("FlurryAgent", apiKey + " " + eventId + " " + parameters);
	}
}
