/*
 * Base class for requests sent to the market billing service. A subclass supplies run(), which
 * sends a Bundle built by makeRequestBundle. runRequest() sends at once when
 * BillingService.service is bound. Otherwise it triggers a bind and queues the request in
 * BillingService.pendingRequests. Requests that get a non-negative id are stored in
 * BillingService.sentRequests for matching later responses.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

public abstract class BillingRequest {
	
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps a raw response code by its position in the enum, so 0 gives RESULT_OK. Any
		 * out-of-range index, such as -1 or 7, becomes RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Out-of-range states, for example 3, are treated as CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}


	protected final int mStartId;

	protected final BillingService mService;

	protected long mRequestId;

	public BillingRequest(int startId, BillingService service) {
		mStartId = startId;
		mService = service;
	}
	

	protected void responseCodeReceived(ResponseCode code) {}

	/**
	 * Returns true when the request ran or was queued for a bind. It returns false only when the
	 * bind attempt fails.
	 */
	public boolean runRequest() {
		if (runIfConnected()) {
			return true;
		}

		if (mService.bindToMarketBillingService()) {
			BillingService.pendingRequests.add(this);
			return true;
		}
		return false;
	}

	
	/**
	 * A RemoteException clears the shared service reference and returns false, so runRequest falls
	 * back to binding again.
	 */
	public boolean runIfConnected() {
		if (BillingService.service != null) {
			try {
				mRequestId = run();
				if (mRequestId >= 0) {
					BillingService.sentRequests.put(mRequestId, this);
				}
				return true;
			} catch (RemoteException e) {
				onRemoteException(e);
			}
		}
		return false;
	}
	
	protected void onRemoteException(RemoteException e) {
		BillingService.service = null;
	}
	
	protected abstract long run() throws RemoteException;
	
	/**
	 * Subscription requests use API_VERSION 2, and all others use 1.
	 */
	public Bundle makeRequestBundle(String method,boolean isSubscription) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
        if(isSubscription){
        	request.putInt("API_VERSION", 2);
        }else {
			request.putInt("API_VERSION", 1);
		}
		
		request.putString("PACKAGE_NAME", mService.getPackageName());
		return request;
	}
}
