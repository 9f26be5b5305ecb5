package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener (obfuscated com.google.android.gms.ads.a): a listener with
 * no callbacks of its own, set on and read back from an ad view.
 */
public abstract class a_2 {
}
