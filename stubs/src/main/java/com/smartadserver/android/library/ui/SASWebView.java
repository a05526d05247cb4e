/*
 * Stand-in for Smart AdServer's web view: a WebView with an optional close button (top right) and an
 * optional progress bar (centre) shown while a page loads.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

public class SASWebView extends WebView
{
	private Button mCloseButton;
	private ProgressBar mProgressBar;

	public SASWebView(Context context)
	{
		super(context);
	}

	public void setCloseButtonVisibility(int visibility)
	{
		getCloseButton().setVisibility(visibility);
	}

	/** null clears the listener. */
	public void setCloseButtonOnClickListener(View.OnClickListener listener)
	{
		getCloseButton().setOnClickListener(listener);
	}

	private Button getCloseButton()
	{
		if (mCloseButton == null)
		{
			mCloseButton = new Button(getContext());
			mCloseButton.setText("X");
			mCloseButton.setVisibility(View.GONE);
			addView(mCloseButton);
		}
		return mCloseButton;
	}

	/** With true, a progress bar shows from the start of each page load to its end. */
	public void setUseProgressBar(boolean useProgressBar)
	{
		if (useProgressBar && mProgressBar == null)
		{
			mProgressBar = new ProgressBar(getContext());
			mProgressBar.setVisibility(View.GONE);
			addView(mProgressBar);
			super.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					mProgressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (mCloseButton != null)
		{
			mCloseButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mCloseButton.layout(r - l - mCloseButton.getMeasuredWidth(), 0, r - l, mCloseButton.getMeasuredHeight());
		}
		if (mProgressBar != null)
		{
			mProgressBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int x = (r - l - mProgressBar.getMeasuredWidth()) / 2;
			int y = (b - t - mProgressBar.getMeasuredHeight()) / 2;
			mProgressBar.layout(x, y, x + mProgressBar.getMeasuredWidth(), y + mProgressBar.getMeasuredHeight());
		}
	}
}
