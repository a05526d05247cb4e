/*
 * Stand-in for Smart AdServer's web view client: a link followed in the ad is a click, handed to
 * SASAdView.open; the optional delegate sees every call first.
 */
package com.smartadserver.android.library.controller;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.smartadserver.android.library.ui.SASAdView;

public class SASWebViewClient extends WebViewClient
{
	public SASAdView mAdView;

	private WebViewClient mDelegate;

	public void setDelegateWebViewClient(WebViewClient delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url)
	{
		if (mDelegate != null && mDelegate.shouldOverrideUrlLoading(view, url))
		{
			return true;
		}
		// open() may wait for the browser, so it runs off the UI thread
		new Thread()
		{
			public void run()
			{
				mAdView.open(url);
			}
		}.start();
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (mDelegate != null)
		{
			mDelegate.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		if (mDelegate != null)
		{
			mDelegate.onPageFinished(view, url);
		}
	}
}
