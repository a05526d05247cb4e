package com.melvarex.mozzo.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.ContentStoreController;
import com.melvarex.mozzo.generic.ContentStoreListener;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.stubserver.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest implements ContentStoreListener, ContentStoreController
{
	private final Application app = RuntimeEnvironment.getApplication();
	private boolean initialized;
	private String subscriptionStart;

	public void contentStoreInitialized() { initialized = true; }
	public View getView() { return new View(app); }
	public IRemoteService getRemoteService() { return null; }
	public void unlockSubscription(String startDate, String endDate, String issuesForm, ArrayList<String> listpids, ArrayList<ArrayList<String>> defaultPeriods)
	{
		subscriptionStart = startDate;
	}

	@Before
	public void setUp()
	{
		StubServer.start();
		StubServer.reset();
		MozzoConsts.MOZZO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mozzo/";
		GenericConsts.FCCONTENTSTORE = "http://127.0.0.1:8089/store/";
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	private ContentStore load(String appId, boolean kiosque) throws InterruptedException
	{
		ContentStore store = new ContentStore(this, appId, kiosque);
		store.initialize(this, app);
		waitFor(() -> store.ready);
		return store;
	}

	private static String ids(ArrayList<MozzoIssue> issues)
	{
		StringBuilder s = new StringBuilder();
		for (MozzoIssue issue : issues)
			s.append(issue.contentId).append(issue.owned ? "+ " : "- ");
		return s.toString();
	}

	@Test
	public void loadsTheCatalogueAndItsCovers() throws Exception
	{
		ContentStore store = load("100", false);
		assertTrue(initialized);
		// owned: free issues only, nothing bought yet
		assertEquals("1001+ 1002- ", ids(store.storeIssues));
		assertEquals("1101- ", ids(store.storeIssuesSpecial));
		assertEquals("1201+ ", ids(store.supplements.get("1001")));
		assertEquals(1, store.supplements.size());
		assertEquals(2, store.associatedApplications.length());
		assertEquals("Le Kiosque", store.associatedApplications.getJSONObject(0).getString("label"));
		MozzoIssue issue = store.storeIssues.get(1);
		assertEquals("http://127.0.0.1:8089/files/", issue.domain);
		assertEquals("2012-04-01", issue.publicationDate);
		assertEquals(2.99f, issue.price, 0.001f);
		assertTrue(issue.scrollMode);
		assertEquals(1, issue.slideMode);
		for (String id : new String[] { "1001", "1002", "1101", "1201" })
			assertTrue(id, new File(MozzoConsts.MOZZO_DIR, id + ".png").length() > 0);
		// no subscription bought, no issue on disk
		assertNull(subscriptionStart);
		assertFalse(issue.subscribed);
		assertTrue(store.libraryIssues.isEmpty());
	}

	@Test
	public void unreachableServerReportsANetworkError() throws Exception
	{
		GenericConsts.FCCONTENTSTORE = "http://127.0.0.1:1/store/";
		ContentStore store = new ContentStore(this, "100", false);
		store.initialize(this, app);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(store.ready);
		assertFalse(initialized);
		assertTrue(store.storeIssues.isEmpty());
	}

	@Test
	public void checkPaymentFindsAPurchaseRegisteredOnTheServer() throws Exception
	{
		ContentStore store = load("100", false);
		MozzoIssue issue = store.storeIssues.get(1);
		issue.paymentInProgress = true;
		store.checkPayment(issue);
		assertFalse(issue.owned);
		assertTrue(issue.paymentInProgress);

		assertFalse(store.validatePurchase("unknown_product", "order-1", "token-1"));
		assertTrue(store.validatePurchase(issue.productId, "order-1", "token-1"));
		store.checkPayment(issue);
		assertTrue(issue.owned);
		assertFalse(issue.paymentInProgress);
		// a later start sees it owned; a subscription product unlocks the subscription
		assertTrue(store.validatePurchase("mag100_subMonthly", "order-2", "token-2"));
		store = load("100", false);
		assertEquals("1001+ 1002+ ", ids(store.storeIssues));
		assertEquals("2012-01-01", subscriptionStart);
	}

	@Test
	public void kiosqueIssuesComeBySubscription() throws Exception
	{
		ContentStore store = load("200", true);
		MozzoIssue issue = store.storeIssues.get(1);
		assertEquals("2002", issue.contentId);
		assertTrue(issue.subscribed);
		assertFalse(issue.owned);
		store.getBySubscription(issue);
		waitFor(() -> !StubServer.hits("/store/getBySubscription.php").isEmpty());
		store.checkPayment(issue);
		assertTrue(issue.owned);
		// outside the kiosque the same catalogue gives no subscription
		store = load("200", false);
		assertFalse(store.storeIssues.get(1).subscribed);
	}
}
