package com.google.android.gms.common.util;

import android.content.IntentFilter;

public final class zzj {

    /**
     * Static reference to the battery changed filter.
     */
    private static IntentFilter EP = new IntentFilter("android.intent.action.BATTERY_CHANGED");

    /**
     * ER starts as NaN, which compares unequal to every float, itself included.
     */
    private static float ER = Float.NaN;
}
