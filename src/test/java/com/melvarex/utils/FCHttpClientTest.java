/*
 * Sends GET requests through FCHttpClient to a local server and checks how results come back to
 * the listener. The listener stores the response, the error flag and the thread it ran on, and the
 * tests wait on the flag. With the last argument true, the callback runs on the main looper's
 * thread; with false, it runs on another thread. A connection failure gives a null response with
 * the error flag set, and a reply whose body is never read does not block the next request.
 */
package com.melvarex.utils;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;

import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCHttpClientTest
{
	/**
	 * Listener results are written on another thread and read by the test thread, hence the atomic
	 * and volatile fields.
	 */
	private final AtomicReference<HttpResponse> m_oResponse = new AtomicReference<HttpResponse>();
	/**
	 * Null means no answer yet; waitFor polls until the listener sets it.
	 */
	private volatile Boolean m_bError = null;
	private volatile Thread m_oThread = null;

	private FCHttpResponseListener listener()
	{
		return (a_oResponse, a_bError) -> { m_oResponse.set(a_oResponse); m_oThread = Thread.currentThread(); m_bError = a_bError; };
	}

	@Test
	public void theResponseComesBackOnTheCallersThreadThroughItsHandler() throws Exception
	{
		LocalServer oServer = new LocalServer();
		try
		{
			// The last argument true asks for the callback on the main looper's thread.
			FCHttpClient.sendRequest(new HttpGet(oServer.put("/hello", "bonjour".getBytes(StandardCharsets.UTF_8))), listener(), true);
			waitFor(() -> m_bError != null, 5000);
			assertFalse(m_bError);
			// The callback must have run on the main looper's thread, the one that sent the
			// request.
			assertSame(Looper.getMainLooper().getThread(), m_oThread);
			assertEquals(200, m_oResponse.get().getStatusLine().getStatusCode());
			assertEquals("bonjour", EntityUtils.toString(m_oResponse.get().getEntity()));
		}
		finally
		{
			oServer.stop();
		}
	}

	@Test
	public void aConnexionErrorGivesANullResponseAndTheFlagOnTheSenderThread() throws Exception
	{
		// deadUrl gives an address where the connection fails, so the listener is called with its
		// error flag set and no response.
		FCHttpClient.sendRequest(new HttpGet(LocalServer.deadUrl("/x")), listener(), false);
		waitFor(() -> m_bError != null, 5000);
		assertTrue(m_bError);
		assertNull(m_oResponse.get());
		assertNotSame(Looper.getMainLooper().getThread(), m_oThread);
	}

	@Test
	public void aReplyLeftUnreadDoesNotBlockTheNextRequest() throws Exception
	{
		LocalServer oServer = new LocalServer();
		try
		{
			String sUrl = oServer.put("/hello", "bonjour".getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < 2; i++)
			{
				// The flag is reset each round so the wait is for this request's answer, not the
				// previous one.
				m_bError = null;
				FCHttpClient.sendRequest(new HttpGet(sUrl), listener(), false);
				waitFor(() -> m_bError != null, 5000);
				assertFalse(m_bError);
			}
			// The body of the second reply can still be read after the first was left unread.
			assertEquals("bonjour", EntityUtils.toString(m_oResponse.get().getEntity()));
		}
		finally
		{
			oServer.stop();
		}
	}
}
