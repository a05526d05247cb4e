/*
 * Parses a video component and shows it either inline in the page view or in a fullscreen
 * activity, choosing the view classes from the "Platform" string. For "Kewego" links,
 * getKewegoStreamURL turns the link's last path segment into a playable stream URL through two
 * HTTP API calls: a token request, made once and cached in kewegoAppToken, then the stream
 * request. Each call runs on an HttpOperation background task while the caller waits for it. The
 * task writes the body, or an "error" marker and the exception, into the shared httpResponse and
 * exception fields, which the caller then checks and parses as JSON. getYouTubeTagFromLink reduces
 * a full watch link to its bare tag.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/** Component Media.
 * */
public class MozzoIAC_Video extends MozzoIAComponent {

	/** The app token obtained from Kewego. */
	private String kewegoAppToken = null;
	
	/**
	 * Written by HttpOperation and read by the caller after get() returns; reset to "" before each
	 * request.
	 */
	private String httpResponse;
	
	/**
	 * Set only together with an "error" httpResponse.
	 */
	private Exception exception;
	
	private Context context;
	
	public String link;
	/**
	 * From "AutoReplay", false when absent.
	 */
	public boolean loop;
	/**
	 * Required; "Kewego" and "Explicit" select the real-video views, and any other value selects
	 * the other video views.
	 */
	public String plateforme;
	/**
	 * Read only when plateforme is "BrightCove", otherwise null.
	 */
	public String brightCoveId;
	public String brightCoveKey;
	
	public MozzoIAC_Video(Context context, JSONObject jsonContentObject, MozzoMzFile mzFile, int pageNum) throws JSONException {
		super(context, jsonContentObject, mzFile, pageNum);
		
		this.context = context;
	}

	/**
	 * The link can be a full url, such as https://www.youtube.com/watch?v=FoJLCowRA4Y&t=0m43s, or just the tag.
	 * In the former case, this method extracts the tag from the url
	 * @return The tag of the video
	 */
	public String getYouTubeTagFromLink()
	{
		// Links that do not start with "http" are returned unchanged as the tag.
		String sTag;
		
		// A link without "v=", such as "https://youtu.be/abc?t=10", ends its path with the tag.
		if (link.startsWith("http") && !link.contains("v="))
			sTag = Uri.parse(link).getLastPathSegment();
		else if (link.startsWith("http"))
		{	//extract tag
			int start = link.indexOf("v=") + 2;
			int end = link.indexOf("&", start);
			if (end == -1)
				end = link.length();
			sTag = link.substring(start, end);			
		}
		else
			sTag = link;
		return sTag;
	}
	
	/** 
	 * Retrieves stream url from url, given by Kewego.
	 * @return The stream URL
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public String getKewegoStreamURL() throws JSONException, ClientProtocolException, IOException
	{
		// The signature is the last path segment without its extension, so ".../abc12.mp4" gives
		// "abc12"; a segment that starts with a dot, where nExtension is 0, is kept whole.
		String sSig = link.substring(link.lastIndexOf("/") + 1);
		int nExtension = sSig.indexOf(".");
		if (nExtension > 0)
			sSig = sSig.substring(0, nExtension);
		
		// The token is fetched once and reused. If that fetch throws, the exception leaves this
		// method and the token stays empty, so the next call tries again.
		if (kewegoAppToken == null || kewegoAppToken.equals(""))
			getKewegoAppToken();
		
		String sApiCallURL = "http://api.kewego.com/iphone/getStreamURL/?format=iphone&APIFormat=json&appToken=" + kewegoAppToken + "&sig=" + sSig;
		
		// Get HTTP response
		httpResponse = "";
		exception = null;
		HttpOperation httpOperation = new HttpOperation();
		httpOperation.execute(new String[] {sApiCallURL});
		try {
			// Blocks until the background request ends; a failure of get() itself is only printed,
			// and the fields are read as they stand.
			httpOperation.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The task records only these two exception types with the "error" marker. They are
		// rethrown as new instances after logging, so callers get the type but not the original
		// cause.
		if (TextUtils.equals(httpResponse, "error"))
		{
			if (exception instanceof ClientProtocolException)
			{
				Log.e("MOZZO", "ClientProtocolException caught while getting kewego video url", exception);
				throw new ClientProtocolException();
			}
			else if (exception instanceof IOException)
			{
				Log.e("MOZZO", "IOException caught while getting kewego video url", exception);
				throw new IOException();
			}
		}
		
		String sStreamURL = "";
		JSONObject obj;
		try {
			// A non-200 status leaves httpResponse as "", so parsing fails here and the
			// JSONException is logged and rethrown.
			Log.d("HTTP RESPONSE", this.httpResponse);
			obj = new JSONObject(this.httpResponse);
			obj = obj.getJSONObject("kewego_response");
			obj = obj.getJSONObject("message");
			// The expected response shape is kewego_response.message.videoStream.
			sStreamURL = obj.getString("videoStream");
		}
		catch (JSONException e)
		{
			Log.e("MOZZO", "JSONException caught while getting kewego video url", e);
			throw e;
		}
		
		return sStreamURL;
	}
	
	/**
	 * Retrieves app token from Kewego.
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	private void getKewegoAppToken() throws ClientProtocolException, IOException, JSONException
	{		
		String sApiCallURL = "http://api.kewego.com/app/getToken/?appKey=" + MozzoConsts.kewegoKey + "&APIFormat=json";
		
		// Cleared before the request, so a failed fetch leaves an empty token and
		// getKewegoStreamURL fetches it again next time.
		kewegoAppToken = "";
		
		// Get HTTP response
		httpResponse = "";
		// Both fields are reset, as for the stream URL, so that a previous request's result or error
		// is not read as this one's.
		exception = null;
		HttpOperation httpOperation = new HttpOperation();
		httpOperation.execute(new String[] {sApiCallURL});
		try {
			httpOperation.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These rethrows are not logged here; the task has already logged the original exception.
		if (TextUtils.equals(httpResponse, "error"))
		{
			if (exception instanceof ClientProtocolException)
				throw new ClientProtocolException();
			else if (exception instanceof IOException)
				throw new IOException();
		}
		
		JSONObject obj;
		try {
			obj = new JSONObject(this.httpResponse);
			obj = obj.getJSONObject("kewego_response");
			obj = obj.getJSONObject("message");
			// The expected response shape is kewego_response.message.appToken.
			kewegoAppToken = obj.getString("appToken");
		}
		catch (JSONException e)
		{
			Log.e("MOZZO", "JSONException caught while getting kewego app token", e);
			throw e;
		}
		
		Log.d("kewegoAppToken", "app token received");
	}
	
	/**
	 * Runs one GET in the background and reports only through the outer httpResponse and exception
	 * fields; it returns nothing itself.
	 */
	class HttpOperation extends AsyncTask<String, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... urls) {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet(urls[0]);
				HttpResponse response = client.execute(request);
				// Only a 200 status stores a body; any other status leaves httpResponse as the
				// caller set it.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity responseEntity = response.getEntity();
					InputStream in = responseEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder sbuilder = new StringBuilder();
					String tmp = null;
					while ((tmp = reader.readLine()) != null)  sbuilder.append(tmp);
					// Lines are joined without their line breaks before being stored.
					httpResponse = sbuilder.toString();
				}
			} catch (ClientProtocolException e) {
		    	Log.e("MOZZO", "ClientProtocolException caught while doing httpRequest in video component", e);
				exception = e;
				httpResponse = "error";
			} catch (IOException e) {
		    	Log.e("MOZZO", "IOException caught while doing httpRequest in video component", e);
				exception = e;
				httpResponse = "error";
			}
			return null;
		}
		protected void onPostExecute() {
		}
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
		
		// Same platform split as toFullscreen: "Kewego" and "Explicit" reuse the view from
		// MozzoRealVideoView.getInstance, and any other platform builds a new MozzoVideoView.
		if (plateforme.equals("Kewego") || plateforme.equals("Explicit"))
		{
			MozzoRealVideoView videoView =  MozzoRealVideoView.getInstance(magView.getContext(), page, this, magView);
			magView.addComponentView(videoView, closeOtherActivated);
		}
		else
		{
			MozzoVideoView videoView = new MozzoVideoView(magView.getContext(), page, this, magView);
			magView.addComponentView(videoView, closeOtherActivated);	
		}
	}
	
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException
	{
		JSONObject obj_temp = jsonContent.getJSONObject("Properties");
		
		plateforme = obj_temp.getString("Platform");
		link = obj_temp.getString("Link");
		
		// The BrightCove ID and key are required only for that platform; parsing throws if either
		// is missing.
		if (plateforme.equals("BrightCove"))
		{
			brightCoveId = obj_temp.getString("BrightCoveID");
			brightCoveKey = obj_temp.getString("BrightCoveKey");
		}
		
		try {
			loop = obj_temp.getBoolean("AutoReplay");
		} catch (JSONException e) { loop = false; }
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController controller, MozzoIAC_Button sender) 
	{
		// Set before leaving for the fullscreen activity. Both branches then free bitmaps,
		// ignoring any failure, and hand this component to the activity through a static weak
		// reference.
		controller.doNotDestroy = true;
		
		if (plateforme.equals("Kewego") || plateforme.equals("Explicit"))
		{
			try { MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);	} catch (Exception e) {}
			
			// The real-video activity also gets the content file, again through a weak reference.
			MozzoFullscreenRealVideo.component = new WeakReference<MozzoIAC_Video>(this);
			MozzoFullscreenRealVideo.mzFile = new WeakReference<MozzoMzFile>(mzFile);
			Intent intent = new Intent(context, MozzoFullscreenRealVideo.class);
			context.startActivity(intent);
		}
		else
		{
			try { MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);	} catch (Exception e) {}
			
			MozzoFullscreenVideo.component = new WeakReference<MozzoIAC_Video>(this);
			Intent intent = new Intent(context, MozzoFullscreenVideo.class);
			context.startActivity(intent);
		}
	}
}
