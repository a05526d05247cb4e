/*
 * Stand-in for Smart AdServer's ad view controller: fetches the ad off the UI thread, shows it in the
 * ad view's web view and reports the outcome to the ad view and its listener.
 */
package com.smartadserver.android.library.controller;

import android.content.Context;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.util.SASUtil;

import org.json.JSONObject;

public class SASAdViewController
{
	private static final String TAG = "SASAdViewController";

	public SASMRAIDController mMRAIDController;

	private SASAdView mAdView;

	public SASAdViewController(SASAdView adView, Context context)
	{
		mAdView = adView;
		mMRAIDController = new SASMRAIDController(adView);
	}

	public void enableListeners()
	{
		mMRAIDController.mListening = true;
	}

	public void disableListeners()
	{
		mMRAIDController.mListening = false;
	}

	public void loadAd(final int siteId, final String pageId, final int formatId, final String target, final boolean master,
			final SASAdView.AdResponseHandler listener, final int adLoadingTimeout, final JSONObject targeting)
	{
		new Thread(TAG)
		{
			public void run()
			{
				SASAdElement element = null;
				Exception error = null;
				try
				{
					element = mAdView.mAdElementProvider.loadAdElement(siteId, pageId, formatId, target, master, targeting, adLoadingTimeout);
				}
				catch (Exception e)
				{
					error = e;
				}
				final SASAdElement adElement = element;
				final Exception exception = error;
				mAdView.executeOnUIThread(new Runnable()
				{
					public void run()
					{
						if (adElement != null)
						{
							showAd(adElement, listener);
						}
						else
						{
							SASUtil.logDebug(TAG, "ad loading failed: " + exception);
							mAdView.mAdElement = null;
							mAdView.mAdRequestPending = false;
							mAdView.removeLoaderView(mAdView.getCurrentLoaderView());
							if (listener != null)
							{
								listener.adLoadingFailed(exception);
							}
						}
					}
				});
			}
		}.start();
	}

	private void showAd(SASAdElement adElement, SASAdView.AdResponseHandler listener)
	{
		mAdView.mAdElement = adElement;
		mAdView.mWebView.loadDataWithBaseURL(null, adElement.getHtmlContents(), "text/html", "UTF-8", null);
		mAdView.mHttpRequestManager.callUrl(adElement.getImpressionUrl(), true);
		mMRAIDController.setState(SASMRAIDController.DEFAULT);
		mAdView.mAdRequestPending = false;
		mAdView.removeLoaderView(mAdView.getCurrentLoaderView());
		if (listener != null)
		{
			listener.adLoadingCompleted(adElement);
		}
	}
}
