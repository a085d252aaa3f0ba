package com.google.android.gms.common.stats;

/**
 * The single instance is created eagerly when the class is first loaded.
 */
public class zzh {

    /**
     * TAG for this class
     */
    private static String TAG = "WakeLockTracker";

    /**
     * Static instance.
     */
    private static zzh EH = new zzh();
}
