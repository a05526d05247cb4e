/*
 * Sends CONFIRM_NOTIFICATIONS for the given notification ids, always using API version 1.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

public class ConfirmNotifications extends BillingRequest {
	
	final String[] notifyIds;

	public ConfirmNotifications(int startId, String[] notifyIds,
			BillingService service) {
		super(startId, service);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS",false);
		request.putStringArray("NOTIFY_IDS", notifyIds);
		
		Bundle response = BillingService.service.sendBillingRequest(request);
		// When REQUEST_ID is absent the result is -1, so the request is not tracked in
		// sentRequests.
		return response.getLong("REQUEST_ID", -1L);
	}
}
