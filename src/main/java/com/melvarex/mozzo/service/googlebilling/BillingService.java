/*
 * Connects the app to the market's in-app billing service and routes its asynchronous answers back
 * to the requests that caused them. Requests built by the public methods are run through
 * runRequest; those waiting in pendingRequests are replayed by onServiceConnected once the binder
 * arrives. sentRequests maps request ids to requests so a RESPONSE_CODE broadcast can be handed to
 * the right one. The receiver registered in bindToMarketBillingService handles notifications by
 * asking for purchase information. For purchase-state broadcasts it checks the nonce, validates
 * each order and confirms the validated notifications.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Talks to the market's billing service (in-app billing v2): binds to it, sends the queued requests once
 * connected, and receives the market's answers (response codes, purchase notifications, purchase states).
 */
public class BillingService extends Service implements ServiceConnection {

	public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Static so all instances and request classes share one binder; null before onServiceConnected
	 * and again after onServiceDisconnected.
	 */
	public static IMarketBillingService service;

	/**
	 * Each call on the list is locked, and onServiceConnected also holds its monitor across copy
	 * and clear so a request added in between is not lost.
	 */
	public static final List<BillingRequest> pendingRequests = Collections.synchronizedList(new LinkedList<BillingRequest>());

	/**
	 * handleMarketAnswer removes an entry when the response code for its id arrives, so each
	 * request gets at most one response code.
	 */
	public static final Map<Long, BillingRequest> sentRequests = Collections.synchronizedMap(new HashMap<Long, BillingRequest>());

	private BroadcastReceiver receiver;

	/**
	 * Gives an instance that was not started by the system a Context, which registerReceiver and
	 * bindService need.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The receiver is registered once per instance, but every call makes a new bind attempt;
	 * returns false when the bind is refused or throws SecurityException.
	 */
	public boolean bindToMarketBillingService() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handleMarketAnswer(intent);
				}
			};
			IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
			filter.addAction(ACTION_NOTIFY);
			filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
			// Exported because the broadcasts are sent by the market app, another package.
			registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		}
		try {
			// setPackage makes the intent explicit, so only the market app's service can be bound.
			return bindService(new Intent(ACTION_BIND).setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("MOZZO", "Security exception while binding to the market billing service", e);
			return false;
		}
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported(this, false).runRequest();
	}

	public boolean checkSubBillingSupported() {
		return new CheckBillingSupported(this, true).runRequest();
	}

	public boolean purchaseRequest(String productId, boolean isSubscription) {
		return new PurchaseRequest(this, productId, isSubscription).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions(this).runRequest();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		ArrayList<BillingRequest> requests;
		synchronized (pendingRequests) {
			// Copying then clearing under the lock lets the requests run without holding it.
			requests = new ArrayList<BillingRequest>(pendingRequests);
			pendingRequests.clear();
		}
		for (BillingRequest request : requests) {
			request.runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	private void handleMarketAnswer(Intent intent) {
		String action = intent.getAction();
		if (ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request_id gives -1; ids with no entry are ignored.
			BillingRequest request = sentRequests.remove(intent.getLongExtra("request_id", -1L));
			if (request != null) {
				request.responseCodeReceived(BillingRequest.ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
			}
		} else if (ACTION_NOTIFY.equals(action)) {
			// The notification carries only its id, so a further request is sent to fetch the
			// purchase details.
			new GetPurchaseInformation(-1, new String[] { intent.getStringExtra("notification_id") }, this).runRequest();
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			final String signedData = intent.getStringExtra("inapp_signed_data");
			// The purchases are validated with the content store's server: off the UI thread.
			new Thread() {
				public void run() {
					purchaseStateChanged(signedData);
				}
			}.start();
		}
	}

	private void purchaseStateChanged(String signedData) {
		try {
			JSONObject data = new JSONObject(signedData);
			// A state whose nonce removeNonce rejects is dropped before any order is looked at.
			if (!Security.removeNonce(data.getLong("nonce"))) {
				Log.e("MOZZO", "Purchase state with an unknown nonce ignored");
				return;
			}
			JSONArray orders = data.optJSONArray("orders");
			ArrayList<String> confirmed = new ArrayList<String>();
			// A missing orders array makes the loop run zero times, so nothing is confirmed.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				boolean validated = ResponseHandler.purchaseResponse(this,
						BillingRequest.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null),
						order.optString("purchaseToken", ""));
				// Only orders that purchaseResponse validated and that carry a notificationId are
				// confirmed back to the market.
				if (validated && order.has("notificationId")) {
					confirmed.add(order.getString("notificationId"));
				}
			}
			if (!confirmed.isEmpty()) {
				// All confirmations of this broadcast go out in one request.
				new ConfirmNotifications(-1, confirmed.toArray(new String[0]), this).runRequest();
			}
		} catch (JSONException e) {
			// A malformed payload, or an order missing purchaseState, productId or purchaseTime,
			// ends here and skips confirmation for the whole batch, including orders already
			// validated in this call.
			Log.e("MOZZO", "Bad purchase state from the market", e);
		}
	}
}
