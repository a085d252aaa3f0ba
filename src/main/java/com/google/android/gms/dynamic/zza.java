package com.google.android.gms.dynamic;

public abstract class zza<T extends LifecycleDelegate> {

	/**
	 * Each zza instance gets its own anonymous zzf typed to the same T.
	 */
	private final zzf<T> Ol = new zzf<T>() {

	};
	
	interface zza_2 {

	}
	
}
