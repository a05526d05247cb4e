/*
 * Stand-in for Flurry's analytics agent: events are written to the log.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
	public static void onEvent(String eventId, Map<String, String> parameters)
	{
		Log.i("FlurryAgent", eventId + " " + parameters);
	}
}
