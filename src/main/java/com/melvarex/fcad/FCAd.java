/*
 * Shows a full-screen ad campaign taken from a JSON string passed in the "ADJSON" intent extra,
 * then moves on to an activity that the subclass picks. It builds an FCAdView, sets itself as that
 * view's listener and reacts to its callbacks. onSetAd locks the screen orientation. onClick may
 * open the entry's click URL in FCFullscreenWebAct. onEnd starts the next activity and finishes
 * this one.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCFullscreenWebAct;

public abstract class FCAd extends Activity implements FCAdListener
{
	private FCAdView m_oAdView;
	
	@Override
	public void onCreate(Bundle a_oSavedInstanceState) {
		super.onCreate(a_oSavedInstanceState);
		
		// Window features must be requested before setContentView, which comes at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// The view's close button and image come from FCBitmapManager, which needs a context.
		FCBitmapManager.g_oInstance.initFromActivity(getApplicationContext());
		
        // Récupère le flux JSON
		Bundle oExtras = getIntent().getExtras();
        // The view parses the JSON in its constructor. If it parsed no entry, startCampaign calls
        // onEnd right away, which starts the next activity and finishes this one before any
        // content is set.
        m_oAdView = new FCAdView(this, oExtras.getString("ADJSON"), this);
        m_oAdView.startCampaign();
		ViewGroup.LayoutParams oLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		m_oAdView.setLayoutParams(oLayoutParams);
		setContentView(m_oAdView);
	}

	/**
	 * Subclasses return the activity to start once the campaign ends.
	 */
	public abstract Class<?> getNextActivityClass();
	
	@Override
	public void onClick(FCAdEntry a_oEntry) 
	{
		
		// A click opens the browser only for entries flagged openUrl that have a non-empty click
		// URL; this activity stays underneath it.
		if(a_oEntry.m_bOpenURL && a_oEntry.m_sClickURL.length() > 0)
		{
			Intent oIntent = new Intent(this, FCFullscreenWebAct.class);
			Bundle oBundle = new Bundle();
			oBundle.putString("URL",a_oEntry.m_sClickURL);
			oIntent.putExtras(oBundle);
			startActivity(oIntent);	
		}
	}

	@Override
	public void onEnd() 
	{
		launchNextActivity();
	}
	
	/**
	 * Finishing after the start removes the ad activity from the back stack, so Back does not
	 * return to it.
	 */
	private void launchNextActivity()
	{
		// Démarre l'activité suivante
		Intent oIntent = new Intent(this, getNextActivityClass());
		startActivity(oIntent);
		
		// Détruit l'activité de pub
		finish();
	}
	
	@Override
	public void onSetAd(FCAdEntry a_oEntry) 
	{
		// The ad thread calls this. "P" locks portrait, and any other value locks landscape.
		if(!a_oEntry.m_bOrientationHandled)
		{
			if(a_oEntry.m_sOrientationLocked.equals("P"))
			{
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
}
