/*
 * Builds a GET request to the content store's fetchAppParams.php with the app ID and, on an HTTP
 * 200, reads the body as a string. It parses the body as JSON, copies selected keys into static
 * configuration fields and returns the raw body. Each key is read in its own try block, so a
 * missing key resets only its own fields to an empty string (or false), and the other keys are
 * still read. A URI, protocol or I/O error, or a non-200 status, makes the task return null and
 * leaves every field untouched.
 */
package com.melvarex.mozzo.generic;

import android.os.AsyncTask;

import com.melvarex.mozzo.MozzoConsts;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app parameter JSON off the UI thread and writes the results into static fields of
 * MozzoConsts and GenericConsts before the task ends, so that they are set once get() returns.
 */
public class AppParametersLoader
	extends AsyncTask<Void, Void, String>
{
	/**
	 * Runs on the AsyncTask worker thread. The result is non-null only after a 200 answer, and
	 * store() has already run by then, so a caller waiting on the result sees the fields filled.
	 */
	@Override
	protected String doInBackground(Void... args)
	{
		try
		{
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			// The app ID is appended without encoding; a character that is not legal in a URI
			// makes the URI constructor throw, which is caught below and ends in null.
			get.setURI(new URI(GenericConsts.FCCONTENTSTORE + "fetchAppParams.php" + "?AppID=" + GenericConsts.APP_ID));

		    HttpParams params = new BasicHttpParams();
		    get.setParams(params);
		    HttpResponse res = client.execute(get);
			// Any status other than 200 falls through to return null without reading the body or
			// writing any field.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
    		{
    			BasicResponseHandler handler = new BasicResponseHandler();
    			String response = handler.handleResponse(res);
    			store(response);
    			return response;
    		}
    		
		} catch (URISyntaxException e)
		{
			e.printStackTrace();
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null result does nothing. Text that does not parse as JSON prints the error and returns
	 * before any field is written, so earlier values stay in place.
	 */
	private void store(String result)
	{
		if(result != null)
		{
			JSONObject jsonRoot = null;
			try
			{
				jsonRoot = new JSONObject(result);
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
			try
			{
				MozzoConsts.kewegoKey = jsonRoot.getString("kewego_key");
			} catch(JSONException e)
			{
				MozzoConsts.kewegoKey = "";
			}

			try
			{
				MozzoConsts.FLURRY_APP_ID = jsonRoot.getString("FlurryKey");
			} catch(JSONException e)
			{
				MozzoConsts.FLURRY_APP_ID = "";
			}

			try
			{
				GenericConsts.DOMAIN = jsonRoot.getString("HTTPDomain");
				// DOMAINIA always mirrors DOMAIN: both take the same key or both are cleared.
				GenericConsts.DOMAINIA = GenericConsts.DOMAIN;
			} catch(JSONException e)
			{
				GenericConsts.DOMAIN = "";
				GenericConsts.DOMAINIA = "";
			}

			try
			{
				GenericConsts.PUSH_ID = jsonRoot.getString("AndroidPushKey");
			}
			catch(JSONException e)
			{
				GenericConsts.PUSH_ID = "";
			}

			try
			{
				MozzoConsts.XiTiSubDomain_Android = jsonRoot.getString("XiTiSubDomain_Android");
				// Both keys must be present for the flag to become true. If the first read
				// succeeds and this one throws, the catch still clears both strings and sets the
				// flag false.
				MozzoConsts.XiTiSiteID_Android = jsonRoot.getString("XiTiSiteID_Android");
				MozzoConsts.XITI_IS_ACTIVATED = true;
			}
			catch(JSONException e)
			{
				MozzoConsts.XiTiSiteID_Android = "";
				MozzoConsts.XiTiSubDomain_Android = "";
				MozzoConsts.XITI_IS_ACTIVATED = false;
			}

			try
			{
				GenericConsts.urlMediametrie_Android = jsonRoot.getString("urlMediametrie_Android");
			}
			catch(JSONException e)
			{
				GenericConsts.urlMediametrie_Android = "";
			}

			try
			{
				GenericConsts.OJD_URL_Android = jsonRoot.getString("OJD_URL_ANDROID");
			}
			catch(JSONException e)
			{
				GenericConsts.OJD_URL_Android = "";
			}

			// The last key is read only when ACTIVATE_AMAZON is set; otherwise that field keeps
			// whatever value it already had.
			if(GenericConsts.ACTIVATE_AMAZON)
			{
				try
				{
					GenericConsts.OJD_URL_Amazon = jsonRoot.getString("OJD_URL_AMAZON");
				}
				catch(JSONException e)
				{
					GenericConsts.OJD_URL_Amazon = "";
				}
			}
		}
	}
}
