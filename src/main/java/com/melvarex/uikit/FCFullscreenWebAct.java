/*
 * Activity that shows one page in a WebView filling a title-less, full-screen window. The page
 * address comes from the "URL" extra of the launching Intent.
 */
package com.melvarex.uikit;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class FCFullscreenWebAct extends Activity
{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this step comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    // Set up the new WebView. Make it fill the whole screen
	    android.view.ViewGroup.LayoutParams oLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    WebView oView = new WebView(this);

	    // The Intent must carry extras holding a "URL" string.
	    Bundle oExtras = getIntent().getExtras();
	    String sURL = oExtras.getString("URL");
	    oView.loadUrl(sURL);
	    setContentView(oView, oLayoutParams);
	    
	}
}
