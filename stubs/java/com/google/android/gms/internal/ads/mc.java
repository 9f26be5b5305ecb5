package com.google.android.gms.internal.ads;

import android.util.Log;

/**
 * Stand-in for the ads SDK's logger (obfuscated internal.ads.mc): writes to the Android log.
 */
public final class mc {

    private static final String TAG = "Ads";

    /** error with its cause */
    public static void d(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
