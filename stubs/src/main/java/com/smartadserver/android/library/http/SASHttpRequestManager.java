/*
 * Stand-in for Smart AdServer's HTTP request manager: fires tracking pixels (impression, click) as GETs.
 */
package com.smartadserver.android.library.http;

import android.content.Context;

import com.smartadserver.android.library.util.SASUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class SASHttpRequestManager
{
	private static final String TAG = "SASHttpRequestManager";

	private Context mContext;

	public SASHttpRequestManager(Context context)
	{
		attachToContext(context);
	}

	/** A null context releases the current one; no pixel is fired while detached. */
	public void attachToContext(Context context)
	{
		mContext = context;
	}

	/** GETs the url, on a new thread when async, and ignores the reply. */
	public void callUrl(final String url, boolean async)
	{
		if (mContext == null || url == null || url.length() == 0)
		{
			return;
		}
		Runnable call = new Runnable()
		{
			public void run()
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					SASUtil.logDebug(TAG, "callUrl " + url + ": " + connection.getResponseCode());
					connection.disconnect();
				}
				catch (Exception e)
				{
					SASUtil.logDebug(TAG, "callUrl " + url + " failed: " + e);
				}
			}
		};
		if (async)
		{
			new Thread(call).start();
		}
		else
		{
			call.run();
		}
	}
}
