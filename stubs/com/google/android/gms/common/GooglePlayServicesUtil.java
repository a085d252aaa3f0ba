// Stands in for Play services' GooglePlayServicesUtil: zzfm gives the Intent that resolves a
// Play-services error, here the store page of the Play-services app for every error code.
package com.google.android.gms.common;

import android.content.Intent;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static Intent zzfm(int errorCode)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
	}
}
