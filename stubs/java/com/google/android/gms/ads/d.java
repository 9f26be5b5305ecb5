package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's AdSize (obfuscated com.google.android.gms.ads.d): a width and height
 * in dp, given in pixels for a context's screen density.
 */
public final class d {

    private final int widthDp;
    private final int heightDp;

    public d(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** width in pixels */
    public int d(Context context) {
        return toPixels(context, widthDp);
    }

    /** height in pixels */
    public int b(Context context) {
        return toPixels(context, heightDp);
    }

    private static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
