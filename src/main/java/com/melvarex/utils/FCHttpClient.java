package com.melvarex.utils;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends each request on a new thread and reports the response, or a connexion error flag, to the
 * listener.
 */
public class FCHttpClient
{
	/**
	 * Carries the result from the sender thread to the callback as a Runnable.
	 */
	private static class CallbackWrapper implements Runnable
	{
		public FCHttpResponseListener 	m_oCallbackResponder;
		public HttpResponse 			m_oResponse = null;
		public boolean					m_bConnexionError = false;
		
		public CallbackWrapper(FCHttpResponseListener a_oCallbackResponder)
		{	
			m_oCallbackResponder = a_oCallbackResponder;		
		}
		
		public void run()
		{
			m_oCallbackResponder.onResponseReceived(m_oResponse, m_bConnexionError);
		}
	}
	

	private static class AsynchronousSender extends Thread
	{
		private static final DefaultHttpClient m_oClient = new DefaultHttpClient();
		
		private HttpUriRequest				m_oRequest;
		private CallbackWrapper				m_oWrapper;
		private Handler						m_oHandler;
		
		
		protected AsynchronousSender(HttpUriRequest a_oRequest, Handler a_oHandler, CallbackWrapper a_oWrapper) 
		{
			m_oRequest = a_oRequest;
			m_oHandler = a_oHandler;
			m_oWrapper = a_oWrapper;
		}
		
		
		public void run()
		{
			// the client is shared, so synchronizing on it sends one request at a time
			synchronized (AsynchronousSender.m_oClient)
			{
				try 
				{
					// On error the response stays null and the flag is set, an unchecked exception
					// of execute included.
					m_oWrapper.m_oResponse = m_oClient.execute(m_oRequest);
					// The body is read now, so the shared client's connection is free for the next
					// request even when a listener leaves the body unread.
					if (m_oWrapper.m_oResponse.getEntity() != null)
						m_oWrapper.m_oResponse.setEntity(new BufferedHttpEntity(m_oWrapper.m_oResponse.getEntity()));
				} 
				catch (ClientProtocolException e) 
				{
					m_oWrapper.m_bConnexionError = true;
				} 
				catch (IOException e) 
				{
					m_oWrapper.m_bConnexionError = true;
				}
				catch (RuntimeException e) 
				{
					m_oWrapper.m_bConnexionError = true;
				}
				finally
				{

					if (m_oHandler != null)
					{
						// The Handler was made in sendRequest, so the callback runs on the
						// caller's thread.
						m_oHandler.post(m_oWrapper);
					}
					else
					{
						// Without a handler the callback runs on the sender thread while holding
						// the client lock, so a slow callback delays other requests.
						m_oWrapper.m_oCallbackResponder.onResponseReceived(m_oWrapper.m_oResponse, m_oWrapper.m_bConnexionError);
					}
				}
				
			}
			
		}
	}
	
	
	public static void sendRequest(HttpUriRequest a_oRequest, FCHttpResponseListener a_oCallback, boolean a_bWithHandler)
	{
		// With a handler, this must be called from a thread with a Looper. Requests run one at a
		// time, in no set order.
		new AsynchronousSender(a_oRequest, a_bWithHandler ? new Handler() : null, new CallbackWrapper(a_oCallback)).start();		
	}
	
}
