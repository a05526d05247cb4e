/*
 * Stand-in for Amazon's in-app purchasing (v1) observer base class: callbacks that do nothing until overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver
{
	protected final Context context;

	public BasePurchasingObserver(Context context)
	{
		this.context = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {}

	public void onGetUserIdResponse(GetUserIdResponse response) {}

	public void onPurchaseResponse(PurchaseResponse response) {}
}
