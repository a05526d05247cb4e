package com.melvarex.mozzo.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.IAC.MozzoIAC_Web;

import java.lang.ref.WeakReference;

/** Shows the URL of the web component held in component full screen (finishes without one). */
public class MozzoFullscreenWeb extends Activity {

	public static WeakReference<MozzoIAC_Web> component;
	
	public WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		MozzoIAC_Web web = component == null ? null : component.get();
		if (web == null)
		{
			finish();
			return;
		}
		// as in the page: a remote URL as it is, a ".zip" as its unzipped folder, else an issue file
		String url = web.url;
		boolean remote = url.startsWith("http://") || url.startsWith("https://");
		if (url.endsWith(".zip") && !remote)
			url = "file://" + MozzoFileProxy.getDir(web.mzFile.contentId + "/" + url.substring(0, url.length() - 4)).getAbsolutePath() + "/index.html";
		else if (!remote)
			url = "file://" + MozzoFileProxy.getFile(url, web.mzFile.contentId).getAbsolutePath();
		
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		setContentView(webView);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (webView != null)
			webView.destroy();
	}
}
