package com.smartadserver.android.library.provider.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/***
 * 
 * Abstract class for generating calls to http ad servers
 * 
 *
 */
public abstract class SASAbstractHttpHelper {
	
	// Ad server base URL
    public String mBaseUrl = "http://mobile.ads.example";
	
	// Application name (bundle id)
    public String mAppName;
    
    // User id (device id)
    public String mUID;
    // User agent of the device
    public String mUserAgent;
    
    // ConnectivityManager to check device network status
    protected ConnectivityManager mConnectivityManager;

    // timestamp for call
    // ! should be kept equal in all calls until reset in a new call
    private long mTimestamp = 0l;
    
    
    /***
     * Build a call to the server side to ask ad placement(s)
     * @param pSiteID
     * @param pPageID
     * @param pFormatID
     * @param pTarget
     * @param blUpdatePlacementTimeStamp
     * @return the call URL
     */
    public abstract String buildURL(int pSiteID, String pPageID, int pFormatID, String pTarget, boolean blUpdatePlacementTimeStamp);
    
    /***
     * Build a call to the server side to ask for multiple ad placements
     * @param url
     * @param pJSON
     * @return the POST request
     */
    public abstract HttpPost buildPost(String url, JSONObject pJSON);

	
	/***
	 * Generate a SASAbstractHttpHelper
	 * @param appName App package name
	 * @param UID User ID (Device ID)
	 * @param userAgent User agent
	 * @param connectivityManager Connectivity manager
	 */
	public SASAbstractHttpHelper(String appName, String UID, String userAgent, ConnectivityManager connectivityManager){
		mAppName = appName;
  	  	mUID = UID;
  	  	mUserAgent = userAgent;
        mConnectivityManager = connectivityManager;
	}
	
	
	  /**
     * getTimestamp
     * 
     * @param updatePlacementTimeStamp boolean
     */
    protected String getTimestamp(boolean updatePlacementTimeStamp)
    {
        // The timestamp is shared by every call until a caller asks for a new one; zero means none
        // has been made yet, so the first call always creates one.
        if (updatePlacementTimeStamp || mTimestamp == 0l) {
        	mTimestamp = generateTimestamp();
        }
        // Returned as decimal milliseconds since the epoch, e.g. "1700000000000".
        return String.valueOf(mTimestamp);
    }
	
    /**
     * generateTimestamp
     * 
     * @return a valid timestamp
     */
    private long generateTimestamp()
    {
        return System.currentTimeMillis();
    }
	
	  /**
     * getConnexion: get network type
     * 
     * @return wifi if device connexion type is wifi, cell if not
     */
    protected String getConnexion()
    {
        // "cell" is also the answer when there is no manager, no active network, or any type other
        // than Wi-Fi.
        String connectionType = "cell";
        if (mConnectivityManager != null) {
        	NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
            // activeNetwork may be null
            boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	        if (isWiFi) {
	            connectionType = "wifi";
	        }
        }

        return connectionType;
    }
    
    /**
     * encode
     * 
     * @param pValue to encode String
     */
    protected String encode(String pValue)
    {
        if (pValue != null) {
            // URLEncoder encodes spaces as "+" and a literal plus as "%2B", so only spaces are
            // changed here: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
            return URLEncoder.encode(pValue).replace("+", "%20");
        }
        // A null input is returned as null, not as an empty string.
        return pValue;
    }
}
