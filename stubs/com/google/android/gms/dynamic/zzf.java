// Stands in for Play services' zzf: the typed callback that zza makes for its delegate type.
package com.google.android.gms.dynamic;

public interface zzf<T extends LifecycleDelegate>
{
}
