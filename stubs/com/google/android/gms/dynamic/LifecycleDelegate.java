// Stands in for Play services' LifecycleDelegate: the type that zza's delegates are bound to.
package com.google.android.gms.dynamic;

public interface LifecycleDelegate
{
}
