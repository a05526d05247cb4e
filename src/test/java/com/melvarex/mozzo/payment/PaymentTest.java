/*
 * Checks buying issues and subscriptions from the library screen through the market billing
 * service, answered by MarketBillingStandIn, and through the Amazon in-app purchasing library,
 * with StubServer validating purchases. startLibrary, shared with the other screen tests, prepares
 * the app's static settings, binds or refuses the market service, binds the download service and
 * opens a LibraryActivity whose content store is ready. Every screen it opens is kept in opened
 * for closeAll. setUp and tearDown put the billing flags back to Google on and Amazon off, and
 * tearDown also sets the Amazon purchase status to FAILED.
 */
package com.melvarex.mozzo.payment;

import static com.melvarex.mozzo.StartApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingStandIn;
import com.melvarex.mozzo.AppSplashScreen;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.StartApp;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.AppParametersLoader;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryActivity;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.service.googlebilling.BillingService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
	/** What the market was asked: "BILLING_REQUEST ITEM_TYPE ITEM_ID" */
	private final List<String> marketCalls = new ArrayList<String>();
	/** The screens a test opened, destroyed after it (their update threads stop). */
	public static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** The app as the library screen starts it, the market (its stand-in) bound if market is true. */
	public static LibraryActivity startLibrary(boolean market, final List<String> calls)
	{
		StubServer.start();
		// Files go under a Mozzo folder on external storage; initRes and the parameters loader
		// then fill the app's constants, and a non-empty OJD_URL_Android is taken as the sign that
		// loading has finished.
		MozzoConsts.MOZZO_DIR = Environment.getExternalStorageDirectory() + "/Mozzo/";
		Robolectric.buildActivity(AppSplashScreen.class).get().initRes();
		new AppParametersLoader().execute();
		waitFor(() -> GenericConsts.OJD_URL_Android.length() > 0, 10000);
		// The shared bitmap manager is given the application context.
		MozzoBitmapManager.instance.context = RuntimeEnvironment.getApplication();
		// BillingService.service is cleared so that each start binds again, and the market will
		// not pay until a test calls setPays(true).
		BillingService.service = null;
		MarketBillingStandIn.setPays(false);
		Application app = RuntimeEnvironment.getApplication();
		// With market true, binding this intent returns a MarketBillingStandIn whose
		// sendBillingRequest adds each request to calls, when given, as BILLING_REQUEST, ITEM_TYPE
		// and ITEM_ID joined by spaces, a missing value showing as null; with market false,
		// binding that action fails.
		Intent bind = new Intent(BillingService.ACTION_BIND).setPackage("com.android.vending");
		if (market)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Market"), new MarketBillingStandIn(app)
			{
				public synchronized Bundle sendBillingRequest(Bundle request)
				{
					if (calls != null)
						calls.add(request.getString("BILLING_REQUEST") + " " + request.getString("ITEM_TYPE") + " " + request.getString("ITEM_ID"));
					return super.sendBillingRequest(request);
				}
			});
		else
			shadowOf(app).declareActionUnbindable(BillingService.ACTION_BIND);
		// bindDownloadService is called before the library screen is built.
		StartApp.bindDownloadService();
		ActivityController<LibraryActivity> screen = Robolectric.buildActivity(LibraryActivity.class);
		// The controller is added before setup, so closeAll destroys the screen even if the wait
		// for ready fails.
		opened.add(screen);
		LibraryActivity activity = screen.setup().get();
		waitFor(() -> activity.controller.contentStore.ready, 20000);
		return activity;
	}

	@Before
	public void setUp()
	{
		StubServer.reset();
		GenericConsts.ACTIVATE_GGL = true;
		GenericConsts.ACTIVATE_AMAZON = false;
	}

	@After
	public void tearDown()
	{
		closeAll();
		GenericConsts.ACTIVATE_GGL = true;
		GenericConsts.ACTIVATE_AMAZON = false;
		PurchasingManager.setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus.FAILED);
	}

	public static void closeAll()
	{
		// The screens are paused, stopped and destroyed in that order, and the list is emptied for
		// the next test.
		for (ActivityController<?> screen : opened)
			screen.pause().stop().destroy();
		opened.clear();
	}

	private static MozzoIssue april(LibraryController c)
	{
		// The second store issue, content 1002, is priced and not owned at start; each purchase
		// test buys it.
		MozzoIssue issue = c.contentStore.storeIssues.get(1);
		assertEquals("1002", issue.contentId);
		assertFalse(issue.owned);
		return issue;
	}

	private static String latestDialogText()
	{
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Returns null when no dialog was shown or the latest one is no longer showing, so a
		// waitFor keeps polling until a showing dialog has the text.
		return d == null || !d.isShowing() ? null : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}

	@Test
	public void googlePurchaseTheUserCancels()
	{
		LibraryController c = startLibrary(true, marketCalls).controller;
		MozzoIssue issue = april(c);
		assertTrue(c.buyIssue(issue));
		// The market first gets a billing-support check for the inapp type, then the purchase
		// request; since setPays(true) was not called, nothing is validated or recorded on the
		// server.
		waitFor(() -> marketCalls.contains("REQUEST_PURCHASE null mag100_1002") && c.waitDialog == null, 10000);
		assertEquals("CHECK_BILLING_SUPPORTED inapp null", marketCalls.get(0));
		assertFalse(issue.owned);
		assertFalse(issue.downloading);
		assertTrue(StubServer.hits("/store/validatePurchase.php").isEmpty());
		assertTrue(StubServer.hits("/store/purchasedIssue.php").isEmpty());
	}

	@Test
	public void googlePurchasePaidIsValidatedThenDownloaded()
	{
		LibraryController c = startLibrary(true, marketCalls).controller;
		MozzoIssue issue = april(c);
		// setPays(true) makes the market report a payment; the app then validates it with the
		// server, confirms the notifications and stores content 1002 in the MozzoGGLContent table.
		MarketBillingStandIn.setPays(true);
		c.buyIssue(issue);
		waitFor(() -> c.downloadPopup != null, 30000);
		assertTrue(issue.owned);
		assertFalse(issue.paymentInProgress);
		waitFor(() -> !StubServer.hits("/files/1002").isEmpty(), 5000);
		assertTrue(StubServer.hits("/store/validatePurchase.php").get(0).contains("ProductID=mag100_1002"));
		assertTrue(marketCalls.contains("CONFIRM_NOTIFICATIONS null null"));
		// A non-null cursor shows that the row for 1002 exists; it is closed straight after.
		Cursor row = MozzoDatabase.selectIfExists("MozzoGGLContent", new String[] { "ContentID" }, "ContentID = '1002'", null, null, null, null, true);
		assertNotNull(row);
		row.close();
		// once downloaded it stands in the library, in the same session
		waitFor(() -> GenericConsts.READ_TEXT.equals(c.store.actionText(c.contentStore.storeIssues.get(1)))
				&& c.contentStore.libraryIssues.contains(c.contentStore.storeIssues.get(1)), 20000);
		// the server now counts it as bought: a new start sees it owned
		assertTrue(startLibrary(true, null).controller.contentStore.storeIssues.get(1).owned);
	}

	@Test
	public void withoutMarketBillingIsUnavailable()
	{
		LibraryActivity activity = startLibrary(false, null);
		MozzoIssue issue = april(activity.controller);
		activity.controller.buyIssue(issue);
		// With the bind refused, the purchase ends on the billing-unavailable dialog, with the
		// wait dialog gone and the issue still not owned.
		waitFor(() -> GenericConsts.DIALOG_BILLING_UNAVAILABLE.equals(latestDialogText()), 10000);
		assertNull(activity.controller.waitDialog);
		assertFalse(issue.owned);
	}

	@Test
	public void googleSubscriptionIsSentToTheServer()
	{
		LibraryController c = startLibrary(true, marketCalls).controller;
		MarketBillingStandIn.setPays(true);
		c.googleSubscription();
		waitFor(() -> !StubServer.hits("/store/validatePurchase.php").isEmpty() && c.waitDialog == null, 20000);
		// For subscriptions the support check uses the subs type, and the purchase request carries
		// the subscription's product id.
		assertEquals("CHECK_BILLING_SUPPORTED subs null", marketCalls.get(0));
		assertEquals("REQUEST_PURCHASE subs com.melvarex.subtest_4", marketCalls.get(1));
		assertTrue(StubServer.hits("/store/validatePurchase.php").get(0).contains("ProductID=com.melvarex.subtest_4"));
		// the same session shows the subscription: no "S'abonner", the issues it covers are downloaded
		waitFor(() -> GenericConsts.DOWNLOAD_TEXT.equals(c.store.actionText(april(c))) && c.store.info.getChildAt(0).getVisibility() == View.GONE, 10000);
	}

	@Test
	public void amazonPurchaseFailsThenSucceeds()
	{
		// Google billing is off and Amazon on before startLibrary, so the app goes through the
		// Amazon library, whose sandbox user is awaited.
		GenericConsts.ACTIVATE_GGL = false;
		GenericConsts.ACTIVATE_AMAZON = true;
		LibraryController c = startLibrary(false, null).controller;
		waitFor(() -> GenericConsts.AMAZON_CURRENT_USER.startsWith("sandbox-"), 5000);
		MozzoIssue issue = april(c);
		assertTrue(c.buyIssue(issue));
		// A one-second wall-clock wait gives the failing purchase time to report before ownership
		// is checked.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end, 5000);
		assertFalse(issue.owned);
		assertTrue(StubServer.hits("/store/validateAmazon.php").isEmpty());

		// With SUCCESSFUL status the second purchase goes through and is validated with
		// validateAmazon.php using its product id; a later checkPayment leaves it owned.
		PurchasingManager.setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
		c.buyIssue(issue);
		waitFor(() -> issue.owned, 10000);
		assertTrue(StubServer.hits("/store/validateAmazon.php").get(0).contains("productid=mag100_1002"));
		c.contentStore.checkPayment(issue);
		assertTrue(issue.owned);
	}

	@Test
	public void aPaymentValidatedElsewhereIsFoundBeforeDownloading() throws Exception
	{
		LibraryController c = startLibrary(true, null).controller;
		MozzoIssue issue = april(c);
		// the market said yes, the app was stopped before the validation; it is validated by the next start
		issue.owned = true;
		issue.paymentInProgress = true;
		// validatePurchase is called directly with an order and a token and must return true.
		assertTrue(c.contentStore.validatePurchase(issue.productId, "order-9", "token-9"));
		// downloadIssue runs on a thread of its own; before the popup opens it must clear
		// paymentInProgress and send checkPayment.php with ContentID 1002.
		Thread t = new Thread(() -> c.downloadIssue(issue));
		t.start();
		waitFor(() -> c.downloadPopup != null, 10000);
		assertFalse(issue.paymentInProgress);
		assertTrue(StubServer.hits("/store/checkPayment.php").get(0).contains("ContentID=1002"));
	}
}
