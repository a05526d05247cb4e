/*
 * Stand-in for Amazon's in-app purchasing (v1) entry point, for runs without the Amazon app store.
 * It answers the registered observer on the main thread: SDK available (sandbox), a user id, and
 * purchase responses FAILED unless a test's own call to setPurchaseStatus says otherwise.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager
{
	private static BasePurchasingObserver observer;
	private static PurchaseResponse.PurchaseRequestStatus nextStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;
	private static final String userId = "sandbox-" + UUID.randomUUID();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private PurchasingManager() {}

	/** A test's own call: the status of the next purchase responses. */
	public static void setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus status)
	{
		nextStatus = status;
	}

	public static void registerObserver(final BasePurchasingObserver newObserver)
	{
		observer = newObserver;
		handler.post(new Runnable()
		{
			public void run() { newObserver.onSdkAvailable(true); }
		});
	}

	public static String initiateGetUserIdRequest()
	{
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver current = observer;
		handler.post(new Runnable()
		{
			public void run()
			{
				current.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver current = observer;
		PurchaseResponse.PurchaseRequestStatus status = nextStatus;
		Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
				? new Receipt(sku, Receipt.ItemType.ENTITLED, UUID.randomUUID().toString()) : null;
		final PurchaseResponse response = new PurchaseResponse(requestId, userId, status, receipt);
		handler.post(new Runnable()
		{
			public void run() { current.onPurchaseResponse(response); }
		});
		return requestId;
	}
}
