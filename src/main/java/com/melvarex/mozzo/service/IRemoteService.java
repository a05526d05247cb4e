package com.melvarex.mozzo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's interface, written as the Java that aidl makes for a local binder
 * (the service runs in the app's process). A length's file name null means all the files.
 */
public interface IRemoteService extends IInterface
{
	void clientConnected(boolean connected) throws RemoteException;

	boolean isDownloading(String contentId) throws RemoteException;

	void setDir(String dir) throws RemoteException;

	void download(String contentId, String sourceUrl, boolean adhoc) throws RemoteException;

	void downloadWithDir(String contentId, String dir, String sourceUrl, boolean adhoc) throws RemoteException;

	long getFileLength(String contentId, String fileName) throws RemoteException;

	long getCurrentLength(String contentId, String fileName) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteService
	{
		private static final String DESCRIPTOR = "com.melvarex.mozzo.service.IRemoteService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			return (IRemoteService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
