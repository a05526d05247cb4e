/*
 * Checks FCAdGetter against a local HTTP server: a successful fetch of the ad file named after its
 * id, and a server that cannot be reached. Both tests go through fetch, which starts the getter
 * and polls until it reports done. The listener's callbacks write into the test's fields, so the
 * assertions see both what the listener was given and what the getter kept.
 */
package com.melvarex.fcad;

import static org.junit.Assert.*;

import com.melvarex.utils.LocalServer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class FCAdGetterTest
{
	/**
	 * Written by the listener callback on the getter's side. JUnit makes a new instance for each
	 * test, so every test starts from null and 0.
	 */
	private String m_sJSON = null;
	private int m_nErrors = 0;

	private FCAdGetter fetch(String a_sBaseUrl) throws Exception
	{
		FCAdGetter oGetter = new FCAdGetter("42", a_sBaseUrl, new FCAdGetterListener()
		{
			public void onJSONReceived(String a_sAdJSON) { m_sJSON = a_sAdJSON; }
			public void onError() { m_nErrors++; }
		});
		oGetter.start();
		// Polls at most 500 times at 10 ms, about five seconds. The assertion below then fails the
		// test if the getter has not finished.
		for (int i = 0; i < 500 && !oGetter.m_bDone; i++) Thread.sleep(10);
		assertTrue(oGetter.m_bDone);
		return oGetter;
	}

	@Test
	public void fetchesTheAdFileNamedAfterItsId() throws Exception
	{
		LocalServer oServer = new LocalServer();
		// put returns the file's full URL. Cutting off "42.fcad" leaves the base, so the getter
		// must append the id and the extension itself to hit the file.
		String sBase = oServer.put("/fcad/42.fcad", "{\"campaign\":{},\n\"media\":{}}\n".getBytes(StandardCharsets.UTF_8)).replace("42.fcad", "");
		try
		{
			FCAdGetter oGetter = fetch(sBase);
			assertEquals("[/fcad/42.fcad]", oServer.m_oHits.toString());
			// The served body holds line breaks, but the expected string has none: the getter is
			// expected to drop them.
			assertEquals("{\"campaign\":{},\"media\":{}}", m_sJSON);
			assertEquals(m_sJSON, oGetter.m_sAdJson);
			assertFalse(oGetter.m_bError);
			assertEquals(0, m_nErrors);
		}
		finally
		{
			oServer.stop();
		}
	}

	@Test
	public void aServerThatCannotBeReachedGivesAnError() throws Exception
	{
		// Nothing answers at this URL. The test expects exactly one onError call and no JSON.
		FCAdGetter oGetter = fetch(LocalServer.deadUrl("/fcad/"));
		assertTrue(oGetter.m_bError);
		assertEquals(1, m_nErrors);
		assertNull(m_sJSON);
	}
}
