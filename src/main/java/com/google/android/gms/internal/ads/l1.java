/*
 * Message handler that ignores both of its arguments and only calls X6 on the owner's f field.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

final class l1 implements com.google.android.gms.ads.internal.gmsg.d0 {
    private final g1 a;

    l1(g1 owner) {
        this.a = owner;
    }

    @Override
    public final void zza(Object obj, Map map) {
        a.f.X6();
    }
}
