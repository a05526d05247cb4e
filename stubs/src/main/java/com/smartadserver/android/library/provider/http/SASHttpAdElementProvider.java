/*
 * Stand-in for Smart AdServer's ad element provider: asks the ad server for an ad and reads its JSON reply.
 * The server's base URL is the application's manifest meta-data BASE_URL_KEY.
 */
package com.smartadserver.android.library.provider.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SASHttpAdElementProvider
{
	public static final String BASE_URL_KEY = "com.smartadserver.android.library.BASE_URL";

	private SASHttpHelper mHelper;

	public SASHttpAdElementProvider(Context context)
	{
		attachToContext(context);
	}

	/** A null context releases the current one; no ad can be fetched until another is attached. */
	public void attachToContext(Context context)
	{
		mHelper = null;
		if (context == null)
		{
			return;
		}
		String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (uid != null && SASAdView.isUseHashedAndroidId())
		{
			try
			{
				uid = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(uid.getBytes("UTF-8"))));
			}
			catch (Exception e)
			{
				uid = null;
			}
		}
		mHelper = new SASHttpHelper(context.getPackageName(), uid, System.getProperty("http.agent"),
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString(BASE_URL_KEY) != null)
			{
				mHelper.mBaseUrl = info.metaData.getString(BASE_URL_KEY);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}

	/**
	 * Asks the ad server for one ad (blocking: call it off the UI thread). The targeting, when given, is POSTed.
	 * @return the ad, never null
	 * @throws Exception when there is no ad to deliver, the server fails or does not answer within timeout ms
	 */
	public SASAdElement loadAdElement(int siteId, String pageId, int formatId, String target, boolean master, JSONObject targeting, int timeout) throws Exception
	{
		SASHttpHelper helper = mHelper;
		if (helper == null)
		{
			throw new IllegalStateException("No context attached");
		}
		String url = helper.buildURL(siteId, pageId, formatId, target, master);
		HttpUriRequest request = targeting == null ? new HttpGet(url) : helper.buildPost(url, targeting);
		if (helper.mUserAgent != null)
		{
			request.setHeader("User-Agent", helper.mUserAgent);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
		try
		{
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			if (status == HttpStatus.SC_NO_CONTENT || (status == HttpStatus.SC_OK && body.length() == 0))
			{
				throw new Exception("No ad to deliver for " + siteId + "/" + pageId + "/" + formatId);
			}
			if (status != HttpStatus.SC_OK)
			{
				throw new IOException("Ad server answered " + status);
			}
			return new SASAdElement(new JSONObject(body));
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
