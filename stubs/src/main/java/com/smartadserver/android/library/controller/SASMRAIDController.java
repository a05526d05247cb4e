/*
 * Stand-in for Smart AdServer's MRAID controller: the ad's state (loading, default, expanded, hidden),
 * its moves on expand and close, and the MRAID events pushed to the creative while listeners are on.
 */
package com.smartadserver.android.library.controller;

import android.location.Location;

import com.smartadserver.android.library.ui.SASAdView;

public class SASMRAIDController
{
	public static final String LOADING = "loading";
	public static final String DEFAULT = "default";
	public static final String EXPANDED = "expanded";
	public static final String HIDDEN = "hidden";

	private SASAdView mAdView;
	private String mState = LOADING;
	private boolean mViewable = false;
	private int mRotation = -1;

	/** Set by SASAdViewController.enableListeners/disableListeners. */
	boolean mListening = false;

	SASMRAIDController(SASAdView adView)
	{
		mAdView = adView;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(String state)
	{
		mState = state;
		fireEvent("stateChange", "'" + state + "'");
	}

	/** Back to loading before a new ad. */
	public void reset()
	{
		mState = LOADING;
	}

	/** Opens the url over the app (a click shown in the application). */
	public void expand(String url)
	{
		if (DEFAULT.equals(mState) || EXPANDED.equals(mState))
		{
			setState(EXPANDED);
			mAdView.expand(url, -1, -1);
		}
	}

	/** Expanded: collapses back to default. Default: hides the ad. */
	public void close()
	{
		if (EXPANDED.equals(mState))
		{
			setState(DEFAULT);
			mAdView.collapseImpl();
		}
		else if (DEFAULT.equals(mState))
		{
			setState(HIDDEN);
			mAdView.closeImpl();
		}
	}

	public void setViewable(boolean viewable)
	{
		if (viewable != mViewable)
		{
			mViewable = viewable;
			fireEvent("viewableChange", String.valueOf(viewable));
		}
	}

	public void onLocationChange()
	{
		Location location = mAdView.getLocation();
		if (location != null)
		{
			fireEvent("locationChange", location.getLatitude() + "," + location.getLongitude());
		}
	}

	public void onOrientationChange(int rotation)
	{
		if (rotation != mRotation)
		{
			mRotation = rotation;
			fireEvent("orientationChange", String.valueOf(rotation));
		}
	}

	/** Only an ad on show hears events, and only while listeners are on. */
	private void fireEvent(String event, String arguments)
	{
		if (mListening && (DEFAULT.equals(mState) || EXPANDED.equals(mState)))
		{
			mAdView.injectJavaScript("if(window.mraid&&mraid.fireEvent)mraid.fireEvent('" + event + "'," + arguments + ")");
		}
	}
}
