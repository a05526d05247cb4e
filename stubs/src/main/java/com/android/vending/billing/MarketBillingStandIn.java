/*
 * Stand-in for the market's billing service (in-app billing v2), for tests and runs without a market.
 * It answers like the market: billing supported, a purchase intent for each purchase request, then the
 * user's answer as the market's broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED).
 * The user does not pay (RESULT_USER_CANCELED) unless a test's own call to setPays(true) says so.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarketBillingStandIn extends IMarketBillingService.Stub
{
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1;

	private static boolean g_bPays = false;

	private final Context m_oContext;
	private long m_nNextRequestId = 1;
	/** Paid orders by notification id, kept until confirmed. */
	private final Map<String, JSONObject> m_oNotified = new LinkedHashMap<String, JSONObject>();
	/**
	 * Every paid order, never removed and held only in this instance's memory, so a restore sees
	 * just purchases made through it, unlike the market, which keeps them for the account.
	 */
	private final Map<String, JSONObject> m_oOrders = new LinkedHashMap<String, JSONObject>();

	public MarketBillingStandIn(Context a_oContext)
	{
		m_oContext = a_oContext.getApplicationContext();
	}

	/** A test's own call: whether the user pays for the next purchases. */
	public static void setPays(boolean a_bPays)
	{
		g_bPays = a_bPays;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle a_oRequest)
	{
		String sMethod = a_oRequest.getString("BILLING_REQUEST");
		Bundle oResponse = new Bundle();
		oResponse.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(sMethod)) return oResponse;

		long nRequestId = m_nNextRequestId++;
		oResponse.putLong("REQUEST_ID", nRequestId);
		if ("REQUEST_PURCHASE".equals(sMethod))
		{
			Intent oScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(m_oContext.getPackageName());
			oResponse.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(m_oContext, (int) nRequestId, oScreen, PendingIntent.FLAG_IMMUTABLE));
			String sNotifyId = null;
			if (g_bPays)
			{
				sNotifyId = "notify-" + nRequestId;
				JSONObject oOrder = order(sNotifyId, "order-" + nRequestId, a_oRequest.getString("PACKAGE_NAME"), a_oRequest.getString("ITEM_ID"));
				m_oNotified.put(sNotifyId, oOrder);
				m_oOrders.put(sNotifyId, oOrder);
			}
			answerLater(nRequestId, g_bPays ? RESULT_OK : RESULT_USER_CANCELED, sNotifyId);
		}
		else if ("GET_PURCHASE_INFORMATION".equals(sMethod))
		{
			JSONArray oOrders = new JSONArray();
			for (String sId : a_oRequest.getStringArray("NOTIFY_IDS"))
				if (m_oNotified.containsKey(sId)) oOrders.put(m_oNotified.get(sId));
			sendStateChanged(a_oRequest.getLong("NONCE"), oOrders);
			sendResponseCode(nRequestId, RESULT_OK);
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(sMethod))
		{
			for (String sId : a_oRequest.getStringArray("NOTIFY_IDS")) m_oNotified.remove(sId);
			sendResponseCode(nRequestId, RESULT_OK);
		}
		else if ("RESTORE_TRANSACTIONS".equals(sMethod))
		{
			sendStateChanged(a_oRequest.getLong("NONCE"), new JSONArray(m_oOrders.values()));
			sendResponseCode(nRequestId, RESULT_OK);
		}
		return oResponse;
	}

	private static JSONObject order(String a_sNotifyId, String a_sOrderId, String a_sPackage, String a_sProductId)
	{
		try
		{
			return new JSONObject().put("notificationId", a_sNotifyId).put("orderId", a_sOrderId).put("packageName", a_sPackage)
					.put("productId", a_sProductId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", "token-" + a_sOrderId);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The user answers the purchase screen a moment after it opened. */
	private void answerLater(final long a_nRequestId, final int a_nCode, final String a_sNotifyId)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// The answer comes 300 ms after the request whether or not the purchase intent
					// is ever sent, unlike the market, which answers once the user acts on its
					// screen.
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
					return;
				}
				sendResponseCode(a_nRequestId, a_nCode);
				// Each notification is broadcast once and never repeated, unlike the market, which
				// resends it until confirmed.
				if (a_sNotifyId != null)
					m_oContext.sendBroadcast(new Intent(ACTION_NOTIFY).setPackage(m_oContext.getPackageName()).putExtra("notification_id", a_sNotifyId));
			}
		}.start();
	}

	private void sendResponseCode(long a_nRequestId, int a_nCode)
	{
		m_oContext.sendBroadcast(new Intent(ACTION_RESPONSE_CODE).setPackage(m_oContext.getPackageName())
				.putExtra("request_id", a_nRequestId).putExtra("response_code", a_nCode));
	}

	private void sendStateChanged(long a_nNonce, JSONArray a_oOrders)
	{
		String sData;
		try
		{
			sData = new JSONObject().put("nonce", a_nNonce).put("orders", a_oOrders).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		m_oContext.sendBroadcast(new Intent(ACTION_PURCHASE_STATE_CHANGED).setPackage(m_oContext.getPackageName())
				.putExtra("inapp_signed_data", sData).putExtra("inapp_signature", ""));
	}
}
