// Stands in for the Vitamio player library's Vitamio class: there are no native decoders to unpack
// here (playback goes to Android's own MediaPlayer), so the library is always ready.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio
{
	private static Context sAppContext;

	public static boolean isInitialized(Context ctx)
	{
		sAppContext = ctx.getApplicationContext();
		return true;
	}
}
