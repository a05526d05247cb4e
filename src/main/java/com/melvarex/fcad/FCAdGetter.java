/*
 * Fetches one ad's JSON over HTTP on a dedicated thread. run builds the request URL from the base
 * URL and ad id and hands a GET to FCHttpClient. The response callback either reads the whole body
 * into m_sAdJson or records an error. Callers can poll m_bDone and m_bError, or pass an
 * FCAdGetterListener to be told of either outcome.
 */
package com.melvarex.fcad;

import com.melvarex.utils.FCHttpClient;
import com.melvarex.utils.FCHttpResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FCAdGetter extends Thread 
{
    // -------------------------------------------------
    public String m_sAdJson;
    /**
     * Volatile so that a thread polling these flags sees the writes made inside the response
     * callback.
     */
    public volatile boolean m_bDone = false;
    public volatile boolean m_bError = false;
    // -------------------------------------------------
    private FCAdGetterListener m_oListener;
    private String m_sAdId;
    private String m_sFCAdUrl;

	// ----------------------------------------
	public FCAdGetter(String a_sAdId, String a_sFCAdUrl, FCAdGetterListener a_oListener)
	{
        m_sAdId = a_sAdId;
        m_sFCAdUrl = a_sFCAdUrl;
        m_oListener = a_oListener;
        setPriority (Thread.MAX_PRIORITY);
    }

    // ----------------------------------------
    public void run ()
    {
        // Nothing is inserted between the parts, so the base URL must carry its own trailing
        // separator: base "ads/" and id "42" give "ads/42.fcad".
        String sRequest = m_sFCAdUrl + m_sAdId + ".fcad";
        HttpGet oRequest = new HttpGet (sRequest);

        FCHttpClient.sendRequest(oRequest, new FCHttpResponseListener()
        {
            public void onResponseReceived (HttpResponse a_oResponse, boolean a_bError) 
            {
                // A missing response and a reported error are treated the same way.
                if ((a_oResponse == null) || (a_bError == true))
                {
                    m_bError = true;
                    m_bDone = true;

                    if (m_oListener != null)
                        m_oListener.onError();

                    return;
                }

                HttpEntity oEntity = a_oResponse.getEntity();
                try
                {
                    InputStream oInputStream = oEntity.getContent();
                    
                    BufferedReader oReader = new BufferedReader (new InputStreamReader(oInputStream));

                    String sLine = null;
                    StringBuilder oStringBuilder = new StringBuilder();

                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string with no newlines.
                    while ((sLine = oReader.readLine()) != null) 
                        oStringBuilder.append(sLine);

                    oInputStream.close();
                    m_sAdJson = oStringBuilder.toString();
                    
                    // m_sAdJson is written before m_bDone, so a poller that sees done can read the
                    // JSON.
                    m_bDone = true;
                    if (m_oListener != null)
                        m_oListener.onJSONReceived (m_sAdJson);
                }
                catch (IOException e)
                {
                    // A read failure partway through leaves m_sAdJson unset.
                    m_bError = true;
                    m_bDone = true;
                    if (m_oListener != null)
                        m_oListener.onError();
                }                 
            }
        }, false);
    }
}
