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
    // -------------------------------------------------
    private String m_sAdJSON;
    private ArrayList<FCAdEntry> m_oEntries = new ArrayList<FCAdEntry>();
    private FCAdEntry m_oCurrentAd = null;
    private FCAdListener m_oListener;
    private Context context;
    // -------------------------------------------------
    private Thread m_oAdThread = null;
    // -------------------------------------------------
    private WebView m_oWebView = null;
    private FCButtonBitmap m_oCloseButton = null;
    
    public static int CLOSE_RES_ID = -1;

    // ----------------------------------------
    public FCAdView (Context a_oContext)
    {
        super (a_oContext);
        this.context = a_oContext;
    }
    // ----------------------------------------
    public FCAdView (Context a_oContext, String a_sJSON, FCAdListener a_oListener)
	{
        super (a_oContext);
        this.context = a_oContext;

        m_sAdJSON = a_sJSON;
        m_oListener = a_oListener;

        parseJSON();

        setOnClickListener (new View.OnClickListener() 
        {
            public void onClick (View a_oSrc) 
            {
                if (a_oSrc == FCAdView.this)
                {
                    if ((m_oCurrentAd != null) && (m_oListener != null))
                        m_oListener.onClick (m_oCurrentAd);
                }
            }
        });

        setWillNotDraw(false);
    }

    // ----------------------------------------
    public void startCampaign()
    {
        if ((m_oEntries.size() == 0) | (m_oListener == null))
        {
            if (m_oListener != null)
                m_oListener.onEnd();
            return;
        }

        if (m_oAdThread == null)
        {
            m_oAdThread = new Thread()
            {
                public void run()
                {
                    Iterator<FCAdEntry> oIt = m_oEntries.iterator();
                    while (oIt.hasNext() == true)
                    {
                        FCAdEntry oCurrent = oIt.next();

                        if (oCurrent.m_bEnabled == false)
                            continue;

                        m_oListener.onSetAd (oCurrent);
                        m_oCurrentAd = oCurrent;
                        updateAd();

                        // Wait until the ad content has been displayed
                        while (oCurrent.m_bAvailable == false)
                        {
                            try
                            {
                                Thread.sleep (10);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }                        

                        if (oCurrent.m_bAutoClose == true)
                        {
                            try
                            {
                                if (m_oCurrentAd.m_nDuration == -1)
                                    Thread.sleep (3 * 1000);
                                else
                                    Thread.sleep (m_oCurrentAd.m_nDuration * 1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        else
                        {
                            // Wait until the user closes the ad
                            while (oCurrent.m_bAvailable == true)
                            {
                                try
                                {
                                    Thread.sleep (10);
                                }
                                catch (InterruptedException e)
                                {
                                }
                            }      
                        }
                    }

                    m_oListener.onEnd();
                }
            };

            m_oAdThread.setPriority (Thread.MAX_PRIORITY);
            m_oAdThread.start();
        }
    }


    // ----------------------------------------
    public void updateAd()
    {
        if (m_oWebView != null)
        {
            removeView (m_oWebView);
            m_oWebView = null;
        }
        if (m_oCloseButton != null)
        {
            removeView (m_oCloseButton);
            m_oCloseButton = null;
        }
        
        if ((m_oCurrentAd != null) && (m_oCurrentAd.m_sContentType.equals ("image") == true))
        {
            postInvalidate();
        }
        else if ((m_oCurrentAd != null) && (m_oCurrentAd.m_sContentType.equals ("webview") == true))
        {
            if (m_oWebView == null)
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    public void run() 
                    {
                        m_oWebView = new WebView (context);
                        
                        m_oWebView.setWebViewClient(new WebViewClient() 
                        {
                            public void onPageStarted (WebView view, String url, Bitmap favicon) 
                            { 
                                m_oWebView.setVisibility (View.GONE);
                            }
                            public void onPageFinished (WebView view, String url) 
                            {
                                m_oWebView.setVisibility (View.VISIBLE);
                                if (view == m_oWebView)
                                    m_oCurrentAd.m_bAvailable = true; 
                            }
                            public boolean shouldOverrideUrlLoading (WebView view, String url) 
                            {
                                if ((m_oCurrentAd.m_bAutoClose == true) && (url.equals (m_oCurrentAd.m_sCloseUrl) == true))
                                {
                                    m_oCurrentAd.m_bAvailable = false;
                                    return true;
                                }

                                return false;
                            } 
                        });
                    
                        m_oWebView.loadUrl (m_oCurrentAd.m_sFileURL_Portrait);
                        m_oWebView.getSettings().setJavaScriptEnabled (true);
                        m_oWebView.getSettings().setPluginState (WebSettings.PluginState.ON);
                        m_oWebView.getSettings().setRenderPriority (WebSettings.RenderPriority.HIGH); 
                        addView (m_oWebView);
                    }
                });
            }
        }

        if ((m_oCurrentAd.m_bAutoClose == false) && (m_oCurrentAd.m_sCloseUrl != null))
        {
            post (new Runnable() 
            {
                public void run ()
                {
                    m_oCloseButton = new FCButtonBitmap (getContext(), CLOSE_RES_ID);
                    m_oCloseButton.setOnClickListener (new View.OnClickListener() 
                    {
                            
                        public void onClick (View a_oPanel) 
                        {
                            m_oCurrentAd.m_bAvailable = false;
                        }
                    });
                    addView (m_oCloseButton);
                }
            });
        }           
    }

    // ----------------------------------------
    public void onDraw (Canvas a_oCanvas)
	{
        boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated (this);

        if ((m_oCurrentAd != null) && (m_oCurrentAd.m_sContentType.equals ("image") == true))
        {
            final FCAdEntry oCurrent = m_oCurrentAd;               
            
            String sURL = null;
            if ((getWidth() < getHeight()) && (m_oCurrentAd.m_sFileURL_Portrait != null) && (m_oCurrentAd.m_sFileURL_Portrait.length() > 0))
                sURL = m_oCurrentAd.m_sFileURL_Portrait;
            else if ((m_oCurrentAd.m_sFileURL_Landscape != null) && (m_oCurrentAd.m_sFileURL_Portrait.length() > 0))
                sURL = m_oCurrentAd.m_sFileURL_Portrait;

            if (sURL != null)
            {
                FCBitmap oBack = FCBitmapManager.g_oInstance.getBitmapFromURL (sURL);
                if (oBack != null)
                {
                    FCBitmapDrawing.drawRectKeepRatio (a_oCanvas, oBack, new Rect (0, 0, 
                        getWidth(), getHeight()), true, bHardwareAcc, null);
                    oCurrent.m_bAvailable = true;
                }
            }
        }
    }

    // ----------------------------------------
    private void parseJSON()
    {
        JSONObject oRoot;
        JSONObject oCampaign;
        JSONObject oMedia;

        m_sAdJSON = m_sAdJSON.replaceAll ("\t", "");
        try
        {
            oRoot = new JSONObject (m_sAdJSON);
            oCampaign = oRoot.getJSONObject ("campaign");
            oMedia = oRoot.getJSONObject ("media");

            FCAdEntry oAdEntry = new FCAdEntry();
            oAdEntry.m_sStartDate = oCampaign.getString ("startDate");
            oAdEntry.m_sEndDate = oCampaign.getString ("endDate");

            oAdEntry.m_bEnabled = (oMedia.getString ("enable").equals ("1"));
            oAdEntry.m_bOrientationHandled = (oMedia.getString ("OrientationHandled").equals ("0"));
            oAdEntry.m_sOrientationLocked = oMedia.getString ("OrientationLocked");
            oAdEntry.m_sContentIsAnURL = oMedia.getString ("contentIsAnURL");
            oAdEntry.m_sFileURL_Portrait = oMedia.getString ("FileURL-Portrait");
            oAdEntry.m_sFileURL_Landscape = oMedia.getString ("FileURL-Landscape");

            if (oMedia.has ("autoClose") == true)
                oAdEntry.m_bAutoClose = (oMedia.getString ("autoClose").equals ("1"));
            else
                oAdEntry.m_bAutoClose = true;

            if ((oMedia.has ("closeUrl") == true) && (oMedia.getString ("closeUrl").length() > 0))
                oAdEntry.m_sCloseUrl = oMedia.getString ("closeUrl");
            else
                oAdEntry.m_sCloseUrl = null;

            if (oMedia.has ("openUrl") == true)
                oAdEntry.m_bOpenURL = (oMedia.getString ("openUrl").equals ("1"));
            else
                oAdEntry.m_bOpenURL = false;

            oAdEntry.m_nDuration = oMedia.getInt ("Duration");
            oAdEntry.m_sClickURL = oMedia.getString ("clickURL");
            oAdEntry.m_sContentType = oMedia.getString ("Type");

            m_oEntries.add (oAdEntry);
        }
        catch (JSONException e)
        {
            System.out.println ("JSON Error : " + e.getMessage());
        }
        catch (Exception e)
        {
            System.out.println ("Exception caught : " + e.getMessage());
        } 
    }

    // ----------------------------------------
    protected void onLayout(boolean a_bChanged, int a_nLeft, int a_nTop, int a_nRight, int a_nBottom) 
    {
        if (m_oWebView != null)
        {
            m_oWebView.measure (MeasureSpec.makeMeasureSpec (getWidth(), MeasureSpec.EXACTLY), 
                MeasureSpec.makeMeasureSpec (getHeight(), MeasureSpec.EXACTLY));

            m_oWebView.layout (0, 0, getWidth(), getHeight());
        }
        if (m_oCloseButton != null)
        {
            m_oCloseButton.measure (MeasureSpec.makeMeasureSpec (32, MeasureSpec.EXACTLY), 
                MeasureSpec.makeMeasureSpec (32, MeasureSpec.EXACTLY));

            m_oCloseButton.layout (getWidth() - 32 - 16, 16, getWidth() - 16, 32 + 16);
        }
    }    
}
