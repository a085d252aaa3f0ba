// Stands in for the Fabric SDK's Fabric: keeps the application context and the kits it is started with;
// there is no reporting server.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric
{
	private static Fabric sInstance;

	private final Context mContext;
	private final List<Kit> mKits;

	private Fabric(Context context, Kit[] kits)
	{
		mContext = context.getApplicationContext();
		mKits = Arrays.asList(kits);
	}

	public static Fabric with(Context context, Kit... kits)
	{
		if (sInstance == null)
		{
			sInstance = new Fabric(context, kits);
			Log.i("Fabric", "started with " + sInstance.mKits.size() + " kit(s)");
		}
		return sInstance;
	}
}
