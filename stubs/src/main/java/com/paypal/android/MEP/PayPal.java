/*
 * Compile-only stand-in for PayPal's Mobile Payments Library: LibraryController's paypalPayment, its only
 * caller, is never called. Checkout answers with an intent that nothing serves, so nothing is ever paid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal
{
	public static final int ENV_SANDBOX = 1;

	private static PayPal instance;
	private boolean shippingEnabled = true;

	public static PayPal getInstance()
	{
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server)
	{
		instance = new PayPal();
		return instance;
	}

	public boolean isLibraryInitialized()
	{
		return true;
	}

	public void setShippingEnabled(boolean enabled)
	{
		shippingEnabled = enabled;
	}

	public Intent checkout(PayPalPayment payment, Context context)
	{
		return new Intent("com.paypal.android.MEP.CHECKOUT").putExtra("shipping", shippingEnabled);
	}
}
