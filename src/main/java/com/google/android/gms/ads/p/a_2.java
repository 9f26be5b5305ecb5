/*
 * Declares two accessors, one yielding a String and one an int.
 */
package com.google.android.gms.ads.p;

public interface a_2 {
    String j0();

    int n0();
}
