/*
 * Starts a purchase of one product, marked as a subscription when isSubscription is set. The
 * PendingIntent returned by the billing service is passed to ResponseHandler. Later response codes
 * matched to this request are forwarded to ResponseHandler as well.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public class PurchaseRequest extends BillingRequest {

	private String productId;
	private boolean isSubscription;
	public PurchaseRequest(BillingService service,String productId,boolean isSubscription) {
		super(-1, service);
		this.productId = productId;
		this.isSubscription = isSubscription;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("REQUEST_PURCHASE",isSubscription);
		request.putString("ITEM_ID", productId);

		// Only subscriptions get an ITEM_TYPE. Plain in-app purchases omit it and use API version
		// 1.
		if(isSubscription){
			request.putString("ITEM_TYPE", "subs");
		}

		Bundle response = BillingService.service.sendBillingRequest(request);
		PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
		// Without a PendingIntent nothing is handed to ResponseHandler, and -1 keeps the request
		// untracked.
		if (pendingIntent == null) {
			Log.e("MOZZO", "Did not get a pending intent for a billing request");
			return -1L;
		}
		ResponseHandler.purchaseRequestResponse(pendingIntent, new Intent());
		return response.getLong("REQUEST_ID", -1L);
	}

	@Override
	protected void responseCodeReceived(ResponseCode code) {
		ResponseHandler.responseCodeReceived(this, code);
	}
}
