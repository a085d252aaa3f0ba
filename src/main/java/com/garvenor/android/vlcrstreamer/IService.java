/*
 * Declares the one call, triggerScan, and a Stub that registers itself under DESCRIPTOR, so a
 * client in the same process can get it back from the IBinder it receives when it binds.
 * asInterface only finds a local object; there is no proxy for another process.
 */
package com.garvenor.android.vlcrstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * BackgroundService's binder (local only, written in the style of an AIDL interface).
 */
public interface IService extends IInterface 
{
	void triggerScan() throws RemoteException;

	public static abstract class Stub extends Binder implements IService
	{
		private static final String DESCRIPTOR = "com.garvenor.android.vlcrstreamer.IService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			// queryLocalInterface returns null for a binder from another process, so the result is
			// then null.
			return (IService)obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
