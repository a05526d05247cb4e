/*
 * Points the content store at a local port with no server and checks that start-up fails: a toast
 * appears, the store stays not ready, its initialized callback never runs and it holds no issues.
 * The test class is its own listener and controller, so contentStoreInitialized setting a flag is
 * how the missing callback is seen.
 */
package com.melvarex.mozzo.store;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.ContentStoreController;
import com.melvarex.mozzo.generic.ContentStoreListener;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.service.IRemoteService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest implements ContentStoreListener, ContentStoreController
{
	private final Application app = RuntimeEnvironment.getApplication();
	private boolean initialized;

	public void contentStoreInitialized() { initialized = true; }
	public View getView() { return new View(app); }
	/**
	 * No remote service is offered to the store during this test.
	 */
	public IRemoteService getRemoteService() { return null; }
	public void unlockSubscription(String startDate, String endDate, String issuesForm, ArrayList<String> listpids, ArrayList<ArrayList<String>> defaultPeriods) {}

	@Test
	public void unreachableServerReportsANetworkError() throws Exception
	{
		// Nothing listens on local port 1, so every request from the store fails to connect.
		GenericConsts.FCCONTENTSTORE = "http://127.0.0.1:1/store/";
		ContentStore store = new ContentStore(this, "100", false);
		store.initialize(this, app);
		// Waits up to 10 s for any toast as the sign the failure was reported.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertFalse(store.ready);
		assertFalse(initialized);
		assertTrue(store.storeIssues.isEmpty());
	}
}
