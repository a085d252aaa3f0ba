package com.google.android.gms.dynamic;

import android.content.Context;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;

public abstract class zza<T extends LifecycleDelegate> {

	/**
	 * Each zza instance gets its own anonymous zzf typed to the same T.
	 */
	private final zzf<T> Ol = new zzf<T>() {

	};
	
	interface zza_2 {

	}

	static final class ResolveErrorClickListener implements View.OnClickListener {
		Context context;
		int errorCode;

		@Override
		public void onClick(View view) {
			// Starts whatever Intent zzfm returns for errorCode, with context as the launching
			// context.
			context.startActivity(GooglePlayServicesUtil.zzfm(errorCode));
		}
	}
	
}
