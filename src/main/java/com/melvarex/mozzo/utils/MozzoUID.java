/*
 * Reads one device identifier for each index, each from a different system source, and turns a
 * failure or a missing value into an empty string instead of an error.
 */
package com.melvarex.mozzo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Device identifiers sent with purchases: 0 Android id, 1 telephony id, 2 Wi-Fi MAC, 3 hidden
 * serial (ro.serialno), 4 serial. An identifier the system does not give is "".
 */
public class MozzoUID
{
	@SuppressLint({ "HardwareIds", "MissingPermission" })
	public static String get(Context context, int index)
	{
		// Stays null for an index outside 0..4, and the return below turns that into "".
		String id = null;
		try
		{
			switch (index)
			{
			case 0:
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				break;
			case 1:
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				break;
			case 2:
				id = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
				break;
			case 3:
				// Read through reflection on the hidden SystemProperties class; a failed lookup or
				// call lands in the catch below.
				id = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.serialno");
				break;
			case 4:
				id = Build.SERIAL;
				break;
			}
		}
		catch (Exception e)
		{
			// Logs and goes on, so a thrown exception, such as one for a missing permission or an
			// absent service, gives "" to the caller.
			Log.w("MOZZO", "Device identifier " + index + " not available: " + e);
		}
		return (id == null) ? "" : id;
	}
}
