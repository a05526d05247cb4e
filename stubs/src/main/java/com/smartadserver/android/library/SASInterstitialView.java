/*
 * Stand-in for Smart AdServer's interstitial: a full-screen ad view that puts itself over the activity's
 * content while it loads, shows the ad with a close button, and leaves (VIEW_HIDDEN) when closed.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView
{
	public SASInterstitialView(Context context)
	{
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	@Override
	public void installLoaderView(View loaderView)
	{
		showOverContent();
		addView(loaderView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Called once the ad is shown or has failed: with no ad the view leaves, else it gets its close button. */
	@Override
	public void removeLoaderView(View loaderView)
	{
		if (loaderView != null)
		{
			removeView(loaderView);
		}
		if (mAdElement == null)
		{
			if (getParent() != null)
			{
				((ViewGroup) getParent()).removeView(this);
			}
			return;
		}
		showOverContent();
		addCloseButton(new OnClickListener()
		{
			public void onClick(View v)
			{
				close();
			}
		});
	}

	private void showOverContent()
	{
		ViewGroup content = (ViewGroup) getRootContentView();
		if (getParent() == null && content != null)
		{
			content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setVisibility(View.VISIBLE);
	}
}
