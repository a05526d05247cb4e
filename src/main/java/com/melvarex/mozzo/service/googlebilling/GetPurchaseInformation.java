/*
 * Requests purchase details for the given notification ids. A fresh nonce is attached to each
 * request.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

public class GetPurchaseInformation extends BillingRequest {
	private long nonce;
	
	private final String[] notifyIds;
	
	public GetPurchaseInformation(int startId, String[] notifyIds,
			BillingService service) {
		super(startId, service);
		this.notifyIds = notifyIds;
	}
	
	@Override
	protected long run() throws RemoteException {
		// The nonce is generated anew on every run and kept in the field, so a retried request
		// carries a different nonce.
		nonce = Security.generateNonce();
		
		Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION",false);
		request.putLong("NONCE", nonce);
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = BillingService.service.sendBillingRequest(request);
		return response.getLong("REQUEST_ID", -1L);
	}
}
