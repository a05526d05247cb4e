package com.melvarex.mozzo.data;

import android.os.Build;

import com.melvarex.mozzo.generic.GenericConsts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/** Values of the text keys that web components append to their URL. */
public class MozzoTextKeyManager {

	public static MozzoTextKeyManager instance = new MozzoTextKeyManager();
	
	/** AppID, Lang, Country, Device, OS or OSVersion, URL-encoded; "" for an unknown key. */
	public String getValueForKey(String key)
	{
		String value = "";
		if (key.equals("AppID"))
			value = GenericConsts.APP_ID;
		else if (key.equals("Lang"))
			value = Locale.getDefault().getLanguage();
		else if (key.equals("Country"))
			value = Locale.getDefault().getCountry();
		else if (key.equals("Device"))
			value = Build.MODEL;
		else if (key.equals("OS"))
			value = "Android";
		else if (key.equals("OSVersion"))
			value = Build.VERSION.RELEASE;
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) { return ""; }
	}
}
