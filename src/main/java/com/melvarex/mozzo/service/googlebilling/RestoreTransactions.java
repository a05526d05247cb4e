/*
 * Asks the billing service to restore the purchases already made on the account; the response code
 * it gets is passed to ResponseHandler.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

public class RestoreTransactions extends BillingRequest {

	public RestoreTransactions(BillingService service) {
		super(-1, service);
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS", false);
		// Security records this nonce, and removeNonce accepts it only once, so only one answer to
		// this request can match it.
		request.putLong("NONCE", Security.generateNonce());
		Bundle response = BillingService.service.sendBillingRequest(request);
		// -1 when the response holds no request id.
		return response.getLong("REQUEST_ID", -1L);
	}

	@Override
	protected void responseCodeReceived(ResponseCode code) {
		ResponseHandler.responseCodeReceived(this, code);
	}
}
