/*
 * Turns the billing service's asynchronous replies into blocking calls using static volatile
 * flags. Each request method clears its flags, asks the BillingService to send the request, then
 * polls every 100 ms until the matching callback here sets the flag, or throws once a time limit
 * passes. The waits must run on a thread other than the one that delivers the callbacks.
 * purchaseResponse checks a PURCHASED state against the controller's content store and sends
 * analytics for single issues. All state is static, so two requests of the same kind at once share
 * the same flags.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.LibraryController;

import java.util.HashMap;

public class ResponseHandler
{
	/**
	 * Set by the two support checks and read by purchaseResponse; while null, a purchased item
	 * counts as validated without any store check.
	 */
	public static LibraryController controller = null;

	public static void restoreTransactionsFor(String contentId, BillingService billingService) throws Exception
	{
		// Cleared before sending so that a flag left from an earlier restore cannot end this wait
		// at once.
		ResponseHandler.restoreResponse = false;
		// A false return means the request never left, so no callback will come; failing here
		// avoids a 40 s wait.
		if (!billingService.restoreTransactions())
			throw new Exception("Unreachable service");
		long nbMillis = System.currentTimeMillis();
		// Poll until the billing service reports the restore response
		while (!restoreResponse)
		{
			long timerRestore = System.currentTimeMillis() - nbMillis;
			// The limit is checked between 100 ms sleeps, so the call can return up to about 40.1
			// s after the restore was sent.
			if (timerRestore > 40000L)
				throw new Exception("Unreachable service. Timeout");
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedException)
			{
				Log.e("MOZZO", "InterruptedException caught while waiting for the restore transaction request", interruptedException);
				// Rethrown so the caller sees the interruption instead of the loop going on.
				throw interruptedException;
			}
		}
	}

	public static boolean checkBillingSupported(BillingService billingService,
			LibraryController controller) throws Exception
	{
		// Kept for the later purchaseResponse callback, which has no controller argument.
		ResponseHandler.controller = controller;
		// Both flags are reset, so the result is false unless the callback reports otherwise
		// within 5 s.
		checkBillingSupported = false;
		checkBillingResponse = false;
		if (!billingService.checkBillingSupported())
			throw new Exception("Unreachable service");
		long nbMillis = System.currentTimeMillis();
		while (!checkBillingResponse)
		{
			long timerRestore = System.currentTimeMillis() - nbMillis;
			if (timerRestore > 5000L)
			{
				throw new Exception("Unreachable service. Timeout");
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedException)
			{
				Log.e("MOZZO", "InterruptedException caught while waiting for check billing request", interruptedException);
				throw interruptedException;
			}
		}
		return checkBillingSupported;
	}

	public static boolean checkSubBillingSupported(BillingService billingService,
			LibraryController controller) throws Exception
	{
		ResponseHandler.controller = controller;
		// Uses its own pair of flags, so a subscription check and a plain billing check do not end
		// each other's waits.
		checkSubBillingSupported = false;
		checkSubBillingResponse = false;
		if (!billingService.checkSubBillingSupported())
			throw new Exception("Unreachable service");
		long nbMillis = System.currentTimeMillis();
		while (!checkSubBillingResponse)
		{
			long timerRestore = System.currentTimeMillis() - nbMillis;
			if (timerRestore > 5000L)
			{
				throw new Exception("Unreachable service. Timeout");
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedException)
			{
				Log.e("MOZZO", "InterruptedException caught while waiting for check billing request", interruptedException);
				throw interruptedException;
			}
		}
		return checkSubBillingSupported;
	}

	/**
	 * Called on the callback side to release the waiter in checkBillingSupported and give it its
	 * result.
	 */
	public static void checkBillingSupportedResponse(boolean bResponse)
	{
		checkBillingResponse = true;
		checkBillingSupported = bResponse;
	}

	public static void checkSubBillingSupportedResponse(boolean bResponse)
	{
		checkSubBillingResponse = true;
		checkSubBillingSupported = bResponse;
	}

	public static void purchaseRequest(BillingService billingService, String productId, boolean isSubscription) throws Exception
	{
		// Intents from a previous purchase are cleared, so once this returns the caller reads this
		// request's values.
		purchaseQueryResponse = false;
		purchaseQueryIntent = null;
		purchaseQueryPendingIntent = null;
		if (!billingService.purchaseRequest(productId, isSubscription))
			throw new Exception("Unreachable service");
		long nbMillis = System.currentTimeMillis();
		while (!purchaseQueryResponse)
		{
			long timerPurchase = System.currentTimeMillis() - nbMillis;
			if (timerPurchase > 40000L)
				throw new Exception("Unreachable service. Timeout");
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedException)
			{
				Log.e("MOZZO", "InterruptedException caught while waiting for the purchase request", interruptedException);
				throw interruptedException;
			}
		}
	}

	public static void purchaseRequestResponse(PendingIntent pendingIntent, Intent intent)
	{
		purchaseQueryPendingIntent = pendingIntent;
		purchaseQueryIntent = intent;
		purchaseQueryResponse = true;
		// Resets the code flag here so that purchaseResponseCodeWait waits for the code of this
		// purchase, not one left from before.
		purchaseResponseCodeReceived = false;
	}

	/**
	 * The overload is chosen by request type; this one releases purchaseResponseCodeWait.
	 */
	public static void responseCodeReceived(PurchaseRequest purchaseRequest, BillingRequest.ResponseCode responseCode)
	{
		purchaseResponseCode = responseCode;
		purchaseResponseCodeReceived = true;
	}

	public static void responseCodeReceived(RestoreTransactions restoreTransactions, BillingRequest.ResponseCode responseCode)
	{
		ResponseHandler.restoreResponseCode = responseCode;
		restoreResponse = true;
	}

	/**
	 * Depends on purchaseRequestResponse having reset the flag, so it belongs after
	 * purchaseRequest; it waits at most 240 s.
	 */
	public static void purchaseResponseCodeWait() throws Exception
	{
		long nbMillis = System.currentTimeMillis();
		while (!purchaseResponseCodeReceived)
		{
			long timerPurchase = System.currentTimeMillis() - nbMillis;
			if (timerPurchase > 240000L)
				throw new Exception("Timeout");
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedException)
			{
				Log.e("MOZZO", "InterruptedException caught while waiting for the purchase response code", interruptedException);
				throw interruptedException;
			}
		}
		Log.i("PAYMENT", "Purchase response code received");
	}

	public static boolean purchaseResponse(Context context,
			BillingRequest.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload,
			String referenceToken)
	{
		boolean validated = false;
		// Any other state returns false without touching the store.
		if (purchaseState == BillingRequest.PurchaseState.PURCHASED)
		{
			if (controller != null)
			{
				// This result is what the method returns; the analytics below do not change it.
				validated = controller.contentStore.validatePurchase(
						productId, orderId, referenceToken);

				// Product ids ending in "_subMonthly" or "_subYearly", such as "mag_subMonthly",
				// skip issue lookup and tracking.
				if (!productId.endsWith("_subMonthly")
						&& !productId.endsWith("_subYearly"))
				{
					HashMap<String, String> params = new HashMap<String, String>();
					MozzoIssue mozzoIssue = null;
					boolean isFound = false;

					// Regular issues are searched before special ones, and the first issue whose
					// productId matches is used.
					for (MozzoIssue mi : controller.contentStore.storeIssues)
					{
						if (mi.productId.equals(productId))
						{
							mozzoIssue = mi;
							isFound = true;
							break;
						}
					}

					if (!isFound)
					{
						for (MozzoIssue mi : controller.contentStore.storeIssuesSpecial)
						{
							if (mi.productId.equals(productId))
							{
								mozzoIssue = mi;
								isFound = true;
								break;
							}
						}
					}

					// Tracking only possible when the issue is listed in the store
					if (mozzoIssue != null)
					{
						params.put("contentName", mozzoIssue.name);
						params.put("contentDate", mozzoIssue.publicationDate);
						FlurryAgent.onEvent("purchaseContent", params);

						if (MozzoConsts.XITI_IS_ACTIVATED)
						{
							ATParams atp = new ATParams();
							atp.setPage("Achat_" + mozzoIssue.name);
							// Concatenating with an empty string turns the price into the String
							// the tag needs.
							atp.setOrderPrice(mozzoIssue.price + "");
							atp.xt_sendTag();
						}
					}
				}
			}
			else
			{
				// With no controller there is no store to validate against, so the purchase is
				// accepted.
				validated = true;
			}
		}
		
		
        return validated;
	}

	/**
	 * Written by the restore overload of responseCodeReceived and polled by
	 * restoreTransactionsFor.
	 */
	public static volatile boolean restoreResponse = false;
	private static volatile boolean checkBillingSupported = false;
	private static volatile boolean checkBillingResponse = false;
	private static volatile boolean checkSubBillingResponse = false;
	private static volatile boolean checkSubBillingSupported = false;
	private static volatile boolean purchaseQueryResponse;
	private static volatile boolean purchaseResponseCodeReceived;
	public static volatile boolean purchaseValidated = false;

	/**
	 * Read by callers after the matching wait returns; both stay null until the first code
	 * arrives.
	 */
	public static BillingRequest.ResponseCode restoreResponseCode;
	public static BillingRequest.ResponseCode purchaseResponseCode;
	public static String orderId;
	public static Intent purchaseQueryIntent;
	public static PendingIntent purchaseQueryPendingIntent;
}
