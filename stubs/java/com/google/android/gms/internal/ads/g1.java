package com.google.android.gms.internal.ads;

/**
 * Stand-in for the ads SDK's handler owner (obfuscated internal.ads.g1): it holds the target f
 * whose X6() the message handler l1 calls.
 */
public class g1 {

    /** What l1 notifies. */
    public interface a {
        void X6();
    }

    final a f;

    public g1(a target) {
        this.f = target;
    }
}
