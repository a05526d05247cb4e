/*
 * Checks AppParametersLoader against StubServer, which serves parameters per APP_ID. The loader's
 * results are global static fields in MozzoConsts and GenericConsts. So setUp points the content
 * store at the server, and the tests prime some fields beforehand to see which ones are
 * overwritten, emptied or kept. tearDown turns Amazon off again because one test switches it on
 * and the flag would outlive that test.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.*;

import com.melvarex.mozzo.generic.AppParametersLoader;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppParametersLoaderTest
{
	private static final String BASE = "http://127.0.0.1:" + StubServer.PORT + "/";

	@Before
	public void setUp()
	{
		StubServer.start();
		// Clears overrides left by an earlier test, so each test starts from the server's default
		// parameters for app 100.
		StubServer.reset();
		GenericConsts.FCCONTENTSTORE = BASE + "store/";
		GenericConsts.APP_ID = "100";
	}

	@After
	public void tearDown()
	{
		GenericConsts.ACTIVATE_AMAZON = false;
	}

	private static void load() throws Exception
	{
		// get() blocks until the task has finished. The assertions that follow therefore read the
		// fields the task set, not a half-done load.
		new AppParametersLoader().execute().get();
	}

	@Test
	public void parametersAreStoredBeforeTheTaskEnds() throws Exception
	{
		// Old values set so the next assertions can tell a key that is cleared apart from one that
		// is left untouched.
		MozzoConsts.kewegoKey = "old";
		GenericConsts.OJD_URL_Amazon = "kept";
		load();
		assertEquals("FLURRY100", MozzoConsts.FLURRY_APP_ID);
		assertEquals(BASE + "files/", GenericConsts.DOMAIN);
		assertEquals(GenericConsts.DOMAIN, GenericConsts.DOMAINIA);
		assertEquals(BASE + "xiti/", MozzoConsts.XiTiSubDomain_Android);
		assertEquals("100", MozzoConsts.XiTiSiteID_Android);
		assertTrue(MozzoConsts.XITI_IS_ACTIVATED);
		assertEquals(BASE + "ojd?site=100", GenericConsts.OJD_URL_Android);
		// A key the server does not give is emptied; Amazon's OJD URL is left alone while Amazon is off.
		assertEquals("", MozzoConsts.kewegoKey);
		assertEquals("", GenericConsts.PUSH_ID);
		assertEquals("kept", GenericConsts.OJD_URL_Amazon);

		GenericConsts.ACTIVATE_AMAZON = true;
		// The override gives app 100 an Amazon OJD URL. With ACTIVATE_AMAZON now true, the second
		// load is expected to store it.
		StubServer.override("100", "OJD_URL_AMAZON", BASE + "ojd?site=amazon");
		load();
		assertEquals(BASE + "ojd?site=amazon", GenericConsts.OJD_URL_Amazon);
	}

	@Test
	public void xitiNeedsBothKeysAndAFailedRequestChangesNothing() throws Exception
	{
		// A null override takes the site id away. With only the subdomain left, XiTi is expected
		// to stay off and the subdomain to be emptied too.
		StubServer.override("100", "XiTiSiteID_Android", null);
		load();
		assertFalse(MozzoConsts.XITI_IS_ACTIVATED);
		assertEquals("", MozzoConsts.XiTiSubDomain_Android);

		GenericConsts.APP_ID = "999"; // unknown to the server: 404
		GenericConsts.OJD_URL_Android = "before";
		load();
		assertEquals("before", GenericConsts.OJD_URL_Android);
		// DOMAIN still holds the value from the first load in this test. This shows the failed
		// request wrote none of the fields.
		assertEquals(BASE + "files/", GenericConsts.DOMAIN);
	}
}
