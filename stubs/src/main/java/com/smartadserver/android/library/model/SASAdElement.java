/*
 * Stand-in for Smart AdServer's ad element: one ad as the ad server describes it in its JSON reply.
 */
package com.smartadserver.android.library.model;

import org.json.JSONObject;

public class SASAdElement
{
	private String mHtmlContents;
	private String mImpressionUrl;
	private String mClickPixelUrl;
	private boolean mOpenClickInApplication;

	/** Reads the ad server's reply: "html", "impressionUrl", "clickPixelUrl", "openInApp". */
	public SASAdElement(JSONObject json)
	{
		mHtmlContents = json.optString("html");
		mImpressionUrl = json.optString("impressionUrl");
		mClickPixelUrl = json.optString("clickPixelUrl");
		mOpenClickInApplication = json.optBoolean("openInApp");
	}

	public String getHtmlContents()
	{
		return mHtmlContents;
	}

	public String getImpressionUrl()
	{
		return mImpressionUrl;
	}

	public String getClickPixelUrl()
	{
		return mClickPixelUrl;
	}

	public boolean isOpenClickInApplication()
	{
		return mOpenClickInApplication;
	}
}
