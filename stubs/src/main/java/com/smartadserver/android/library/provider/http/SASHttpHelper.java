/*
 * Stand-in for Smart AdServer's concrete HTTP helper: builds the ad call URL (GET) or POST.
 */
package com.smartadserver.android.library.provider.http;

import android.net.ConnectivityManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SASHttpHelper extends SASAbstractHttpHelper
{
	public SASHttpHelper(String appName, String UID, String userAgent, ConnectivityManager connectivityManager)
	{
		super(appName, UID, userAgent, connectivityManager);
	}

	/** mBaseUrl + "call?siteid=..&pgid=..&fmtid=..&tgt=..&tmstp=..&ctype=..&appname=..&uid=.." (null values left out). */
	@Override
	public String buildURL(int pSiteID, String pPageID, int pFormatID, String pTarget, boolean blUpdatePlacementTimeStamp)
	{
		return mBaseUrl + "call?siteid=" + pSiteID + param("pgid", pPageID) + "&fmtid=" + pFormatID + param("tgt", pTarget)
				+ "&tmstp=" + getTimestamp(blUpdatePlacementTimeStamp) + "&ctype=" + getConnexion()
				+ param("appname", mAppName) + param("uid", mUID);
	}

	/** The JSON goes as the body of a POST to the url. */
	@Override
	public HttpPost buildPost(String url, JSONObject pJSON)
	{
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(pJSON.toString(), "UTF-8"));
		post.setHeader("Content-Type", "application/json");
		return post;
	}

	private String param(String name, String value)
	{
		return value == null ? "" : "&" + name + "=" + encode(value);
	}
}
