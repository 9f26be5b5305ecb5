package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.d;

/**
 * Stand-in for the ads SDK's ad view delegate (obfuscated internal.ads.k60): it only keeps the
 * listener, size and unit id that an ad view sets, and gives them back. No ad is loaded.
 */
public class k60 {

    private a_2 listener;
    private d size;
    private String unitId;

    /** getAdListener */
    public final a_2 b() {
        return listener;
    }

    /** getAdSize */
    public final d c() {
        return size;
    }

    /** getAdUnitId */
    public final String e() {
        return unitId;
    }

    /** setAdListener */
    public final void m(a_2 adListener) {
        this.listener = adListener;
    }

    /** setAdSize */
    public final void n(d adSize) {
        this.size = adSize;
    }

    /** setAdUnitId */
    public final void o(String adUnitId) {
        this.unitId = adUnitId;
    }
}
