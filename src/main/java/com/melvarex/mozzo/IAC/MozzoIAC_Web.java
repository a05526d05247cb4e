package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Web extends MozzoIAComponent {

	/**
	 * From "URL", "" when absent.
	 */
	public String url;
	public ArrayList<String> keys; /* list of keys appended as URL parameters, with values from MozzoTextKeyManager */
	public boolean hasEmbedRules;
	
	private Context context;
	
	public MozzoIAC_Web(Context context, JSONObject jsonContentObject,
			MozzoMzFile mzFile, int pageNum) throws JSONException {
		super(context, jsonContentObject, mzFile, pageNum);
		
		this.context = context;
	}
	
	/** 
	 * Creates the web view, builds its URL (remote, local file or unzipped content, plus key parameters) and loads it
	 */
	@Override
	public void activate(final MozzoMagView magView, final MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
		
		final MozzoWebView webView = new MozzoWebView(magView.getContext(), page, this, magView);
		String sUrl;
		
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		{
			if (url.endsWith(".zip"))
			{
				File f = MozzoFileProxy.getDir(mzFile.contentId + "/" + url.substring(0, url.length() - 4));
				sUrl = "file://" + f.getAbsolutePath() + "/index.html";
			}
			else
			{	
				// Other local paths are looked up by name through the view's content file.
				File f = MozzoFileProxy.getFile(url, magView.mzFile.contentId);
				sUrl = "file://" + f.getAbsolutePath();
			}
		}
		else
			sUrl = url;
		
		if (keys != null && keys.size() > 0)
		{
			String sParameters = "";
			boolean first = true;
			if (!sUrl.contains("?"))
				sParameters += "?";
			else 
				first = false;
			for(String k : keys) {
				if (!first)
					sParameters += "&" + k + "=" + MozzoTextKeyManager.instance.getValueForKey(k);
				else
					sParameters += k + "=" + MozzoTextKeyManager.instance.getValueForKey(k);
				first = false;
			}
			sUrl += sParameters;
		}
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				
				// Here url is the requested link, not the component's field. Links are read as
				// rules only when hasEmbedRules is set; otherwise mozzorules links go to the
				// WebView like any other.
				if (hasEmbedRules && url.startsWith("mozzorules://")) // rule encoded into an url
				{
					String rulesJson = url.substring(13);
					
					try{
						ArrayList<MozzoIAC_Rule> rulesToApply = MozzoIAC_Rule.getRuleFromJSON(new JSONArray(rulesJson), pageNum);
						
						if (rulesToApply != null && rulesToApply.size()>0)
						{
							for (MozzoIAC_Rule r: rulesToApply)
							{
								r.apply(webView.magView);
							}
						}
					} catch (Exception e) {
					}
					return true;
				}
				// display embed content in webview
				return false;
			}
		});
		
		// Passing true also clears disk-cached files, so pages are loaded afresh on each
		// activation.
		webView.clearCache(true);
		
		webView.loadUrl(sUrl);
		
		magView.addComponentView(webView, closeOtherActivated);
		
	}
	
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException
	{
		JSONObject obj_temp = jsonContent.getJSONObject("Properties");
		
		try {
			url = obj_temp.getString("URL");
		}
		catch (JSONException e) { url = ""; }
		
		try {
			hasEmbedRules = obj_temp.getBoolean("EmbedRules");
		}
		catch (JSONException e) { hasEmbedRules = false; }
		
		try {
			// keys stays null when "Keys" is missing or empty; if reading an element throws, keys
			// is reset to null and the keys read before it are dropped.
			JSONArray jsonKeys = obj_temp.getJSONArray("Keys");
			if (jsonKeys != null && jsonKeys.length() > 0)
			{
				keys = new ArrayList<String>();
				for(int i = 0; i < jsonKeys.length(); i++)
				{
					keys.add(jsonKeys.getString(i));
				}
			}
		} catch (JSONException e) { keys = null; }
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController controller, MozzoIAC_Button sender) {
		
		controller.doNotDestroy = true;
		// The reference is set even on the mail path, where the fullscreen activity is not
		// started.
		MozzoFullscreenWeb.component = new WeakReference<MozzoIAC_Web>(this);
		
		if (url.contains("mailto:"))
		{
			// A url containing "mailto:" becomes a send intent. The text left after removing
			// "mailto:" is the single recipient, and the user picks the app from an untitled
			// chooser.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			String addr = url.replace("mailto:", "");
			String[] parts = {addr};
			i.putExtra(android.content.Intent.EXTRA_EMAIL, parts);
			context.startActivity(Intent.createChooser(i, ""));
		}
		else 
		{
			Intent intent = new Intent(context, MozzoFullscreenWeb.class);
			context.startActivity(intent);
		}
		
	}

}
