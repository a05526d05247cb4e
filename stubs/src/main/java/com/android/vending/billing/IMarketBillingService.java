/*
 * Stand-in for the market's in-app billing (v2) remote interface, written by hand as aidl would make it.
 * Only a local binder is supported: the stand-in market (MarketBillingStandIn) runs in the app's process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	public Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IMarketBillingService) ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
