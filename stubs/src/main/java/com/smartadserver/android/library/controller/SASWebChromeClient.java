/*
 * Stand-in for Smart AdServer's web chrome client: forwards to the optional delegate.
 */
package com.smartadserver.android.library.controller;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SASWebChromeClient extends WebChromeClient
{
	private WebChromeClient mDelegate;

	public SASWebChromeClient(Context context)
	{
	}

	public void setDelegateWebChromeClient(WebChromeClient delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		if (mDelegate != null)
		{
			mDelegate.onProgressChanged(view, newProgress);
		}
	}
}
