/*
 * A view that plays the entries parsed from a campaign JSON string, either as a drawn image or as
 * a WebView page. startCampaign starts a worker thread that steps through the enabled entries. For
 * each one it calls onSetAd, makes the entry current and calls updateAd. It then waits until
 * onDraw or onPageFinished marks the entry available. After that it sleeps for the entry's
 * duration, or waits for the close button or close URL to clear the flag, and finally calls onEnd.
 * The thread and the UI share the current entry and its m_bAvailable flag.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCButtonBitmap;
import com.melvarex.utils.FCHardwareAcc;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FCAdView extends ViewGroup
{
	/**
	 * Resource id passed to FCButtonBitmap for the close button; callers set it before the close
	 * button is created.
	 */
	public static int CLOSE_RES_ID = -1;
	private String m_sAdJSON;
	private FCAdListener m_oListener;
	/**
	 * parseJSON adds at most one entry, so a campaign holds zero or one.
	 */
	private ArrayList<FCAdEntry> m_oEntries = new ArrayList<FCAdEntry>();
	private FCAdEntry m_oCurrentAd = null;
	private Thread m_oAdThread = null;
	private WebView m_oWebView = null;
	private FCButtonBitmap m_oCloseButton = null;
	private Context context;
	
	/**
	 * This constructor leaves the listener null, so startCampaign returns without doing anything.
	 */
	public FCAdView(Context a_oContext) {
		super(a_oContext);
		context = a_oContext;
	}
	
	public FCAdView(Context a_oContext, String a_sJSON, FCAdListener a_oListener) {
		super(a_oContext);
		context = a_oContext;
		m_sAdJSON = a_sJSON;
		m_oListener = a_oListener;
		parseJSON();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View a_oSrc)
			{
				// A click anywhere on the view reports the current entry; it does nothing before
				// the first entry is set.
				if(a_oSrc == FCAdView.this && m_oCurrentAd != null && m_oListener != null)
				{
					m_oListener.onClick(m_oCurrentAd);
				}
			}
		});
		// ViewGroups skip onDraw by default, and image ads are painted there.
		setWillNotDraw(false);
	}
	
	public void startCampaign()
	{
		// With no entries or no listener there is nothing to play. onEnd is still called when a
		// listener exists, so the host can move on.
		boolean bViewIsWrong = m_oEntries.size() == 0;
		bViewIsWrong |= (m_oListener == null);
		
		// Rien à afficher : fin de la campagne
		if(bViewIsWrong)
		{
			if(m_oListener != null)
			{
				m_oListener.onEnd();
			}
			return;
		}
		
		// Lance l'animation si elle n'existe pas
		if(m_oAdThread == null)
		{
			// The thread is created only once, so calling this again while a campaign runs has no
			// effect.
			m_oAdThread = new Thread()
			{
				public void run()
				{
					Iterator<FCAdEntry> i = m_oEntries.iterator();
					while(i.hasNext())
					{
						FCAdEntry oCurrent = i.next();
						if(oCurrent.m_bEnabled)
						{
							m_oListener.onSetAd(oCurrent);
							
							m_oCurrentAd = oCurrent;
							updateAd();
							
							// Polls every 10 ms until the content is shown: onDraw sets the flag
							// for images, onPageFinished for web pages.
							while(oCurrent.m_bAvailable == false)
							{
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) { }
							}
							
							// Ajuste le temps 
							if(oCurrent.m_bAutoClose == true)
							{
								try {
									// A Duration of -1 means 3 seconds, and any other value is
									// taken as seconds. For example, Duration 5 sleeps 5000 ms.
									Thread.sleep(((FCAdView.this.m_oCurrentAd.m_nDuration == -1) ? 3 : FCAdView.this.m_oCurrentAd.m_nDuration) * 1000);
								} catch (InterruptedException e) { }
							}
							else
							{
								// Waits until the close button or the close URL clears the flag.
								while(oCurrent.m_bAvailable == true)
								{
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) { }
								}
							}
						}
					}
		
					// Runs on the worker thread once every entry has been played.
					m_oListener.onEnd();
				}
			};
			m_oAdThread.setPriority(Thread.MAX_PRIORITY);
	        m_oAdThread.start();
		}
	}

	/**
	 * Removes the previous entry's WebView and close button, then prepares the new content. Image
	 * ads only need a redraw, which postInvalidate schedules from any thread. WebView work goes
	 * through runOnUiThread, so the context must be an Activity.
	 */
	public void updateAd()
	{
		if(m_oWebView != null)
		{
			removeView(m_oWebView);
			m_oWebView = null;
		}
		
		if(m_oCloseButton != null)
		{
			removeView(m_oCloseButton);
			m_oCloseButton = null;
		}
		
		if(m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("image"))
		{
			postInvalidate();	
		}			
		else if(m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("webview"))
		{
			if(m_oWebView == null)
			{
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_oWebView = new WebView(context);
						WebViewClient oWebViewClient = new WebViewClient() {
							@Override
						    public void onPageStarted (WebView view, String url, Bitmap favicon)
							{
								// Hides the page while it loads and shows it once loading
								// finishes.
								FCAdView.this.m_oWebView.setVisibility(View.GONE);
							}
							
							@Override
							public void onPageFinished(WebView view, String url)
							{
								FCAdView.this.m_oWebView.setVisibility(View.VISIBLE);
								// Only the WebView that is currently shown may mark the entry
								// available.
								if(view == FCAdView.this.m_oWebView) {
									FCAdView.this.m_oCurrentAd.m_bAvailable = true;
								}
							}
							
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url)
							{
								boolean bOverrideUrlLoading = false;
								
								// An entry without auto-close ends when its page goes to the close URL:
								// returning true keeps the WebView from loading it, and clearing
								// m_bAvailable ends the wait.
								if(!FCAdView.this.m_oCurrentAd.m_bAutoClose && url.equals(FCAdView.this.m_oCurrentAd.m_sCloseUrl))
								{
									FCAdView.this.m_oCurrentAd.m_bAvailable = false;
									bOverrideUrlLoading = true;
								}
								return bOverrideUrlLoading;
							}
						};
					
						m_oWebView.setWebViewClient(oWebViewClient);
						// Web content always loads the portrait URL, whatever the view's shape.
						m_oWebView.loadUrl(m_oCurrentAd.m_sFileURL_Portrait);
						m_oWebView.getSettings().setJavaScriptEnabled(true);
						m_oWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
						m_oWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
						addView(m_oWebView);
					}
				});
			}
		}
		
		// A close button is added only when the entry does not auto-close and has a close URL; a
		// tap clears m_bAvailable, which ends the thread's wait.
		if(m_oCurrentAd.m_bAutoClose == false && m_oCurrentAd.m_sCloseUrl != null)
		{
			post(new Runnable() {
				@Override
				public void run() 
				{
					// post runs this on the UI thread, where views can be created and added.
					m_oCloseButton = new FCButtonBitmap(FCAdView.this.getContext(), CLOSE_RES_ID);
					m_oCloseButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View a_oView)
						{
							m_oCurrentAd.m_bAvailable = false;
						}
					});
					addView(m_oCloseButton);
				}
			});
		}
	}
	
    @Override
    public void onDraw (Canvas a_oCanvas)
    {
    	boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
    	if(m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("image"))
    	{
    		FCAdEntry oCurrent = m_oCurrentAd;
    		
			String sURL = null; 
			// The portrait file is used when the view is taller than wide and the URL is
			// non-empty; otherwise the landscape file is used if it is non-empty. For example, a
			// 480x800 view with only a landscape URL draws the landscape file.
			if(getWidth() < getHeight() && (m_oCurrentAd.m_sFileURL_Portrait != null && m_oCurrentAd.m_sFileURL_Portrait.length() > 0))
			{
				sURL = m_oCurrentAd.m_sFileURL_Portrait;
			}
			else if(m_oCurrentAd.m_sFileURL_Landscape != null && m_oCurrentAd.m_sFileURL_Landscape.length() > 0)
			{
				sURL = m_oCurrentAd.m_sFileURL_Landscape;
			}
			
			if(sURL != null)
			{
				// When no URL applies or no bitmap is returned, nothing is drawn and m_bAvailable
				// stays false, so the ad thread keeps polling.
				FCBitmap oBack = FCBitmapManager.g_oInstance.getBitmapFromURL(sURL);
				if(oBack != null)
				{
					FCBitmapDrawing.drawRectKeepRatio(a_oCanvas, oBack, new Rect(0,0,getWidth(),getHeight()), true, bHardwareAcc, null);
					// Setting the flag once the image is drawn starts the auto-close timer in the
					// ad thread.
					oCurrent.m_bAvailable = true;
				}
			}
    	}
    }
    
	/**
	 * Reads one entry from the "campaign" and "media" objects after stripping tabs. Flags are true
	 * when the value is "1". A JSON or other error is printed and no entry is added, so
	 * startCampaign ends the campaign at once.
	 */
	private void parseJSON()
	{
		// Nettoie la chaine JSON
		m_sAdJSON = m_sAdJSON.replaceAll("\t", "");
		
		// parse the received JSON chain
		try
		{
	        JSONObject oRootObject = new JSONObject(m_sAdJSON);
	        JSONObject oCampaignsObject = oRootObject.getJSONObject("campaign");
	        JSONObject oMediaObject = oRootObject.getJSONObject("media");

	        FCAdEntry oAdEntry = new FCAdEntry();
	        
	        oAdEntry.m_sStartDate = oCampaignsObject.getString("startDate");
	        oAdEntry.m_sEndDate = oCampaignsObject.getString("endDate");	        
	        
	        oAdEntry.m_bEnabled = oMediaObject.getString("enable").equals("1") ? true : false;
	        // m_bOrientationHandled is true when the value is "0", and then FCAd.onSetAd leaves
	        // orientation unchanged.
	        oAdEntry.m_bOrientationHandled = oMediaObject.getString("OrientationHandled").equals("0") ? true : false;
	        oAdEntry.m_sOrientationLocked = oMediaObject.getString("OrientationLocked");
	        oAdEntry.m_sContentIsAnURL = oMediaObject.getString("contentIsAnURL");
	    	oAdEntry.m_sFileURL_Portrait = oMediaObject.getString("FileURL-Portrait");
	    	oAdEntry.m_sFileURL_Landscape = oMediaObject.getString("FileURL-Landscape");
	    		   	        
	    	if (oMediaObject.has("autoClose")){
		    	oAdEntry.m_bAutoClose = oMediaObject.getString("autoClose").equals("1") ? true : false;
	        } else {
		    	// Entries that do not state autoClose close by timer.
		    	oAdEntry.m_bAutoClose = true;
	        }
	    	
	    	if (oMediaObject.has("closeUrl") && oMediaObject.getString("closeUrl").length() > 0){
		    	oAdEntry.m_sCloseUrl =  oMediaObject.getString("closeUrl");
	        } else {
		    	// An empty closeUrl is stored as null, so no close button is shown for it.
		    	oAdEntry.m_sCloseUrl = null;
	        }
	    	
	    	if (oMediaObject.has("openUrl")){
	    		oAdEntry.m_bOpenURL = oMediaObject.getString("openUrl").equals("1") ? true : false;
	        } else {
	    		oAdEntry.m_bOpenURL = false;
	        }
	    	
	    	oAdEntry.m_nDuration = oMediaObject.getInt("Duration");
	    	oAdEntry.m_sClickURL = oMediaObject.getString("clickURL");
	    	oAdEntry.m_sContentType = oMediaObject.getString("Type");

	    	m_oEntries.add(oAdEntry);
		}
        catch (JSONException jsonException)
        {
        	System.out.println("JSON Error : "+jsonException.getMessage());
        }
        catch (Exception ex) 
        {
        	System.out.println("Exception caught : "+ ex.getMessage());
        }
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if(m_oWebView != null)
		{
			// The WebView is measured and laid out to fill the whole view.
			m_oWebView.measure(
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			m_oWebView.layout(0, 0, getWidth(), getHeight());
		}
		if(m_oCloseButton != null) {
			m_oCloseButton.measure(MeasureSpec.makeMeasureSpec(32, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(32, MeasureSpec.EXACTLY));
			// A 32-pixel close button placed 16 pixels from the top and right edges: on a 480-wide
			// view it spans x 432 to 464 and y 16 to 48.
			m_oCloseButton.layout(getWidth() - 48, 16, getWidth() - 16, 48);
		}
	}
}
