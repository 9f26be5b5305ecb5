package com.google.android.gms.ads.internal.gmsg;

import java.util.Map;

/**
 * Stand-in for the ads SDK's message handler interface (obfuscated gmsg.d0): receives an object
 * and a map of string values.
 */
public interface d0 {

    void zza(Object obj, Map map);
}
