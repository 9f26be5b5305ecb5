/*
 * Declares eight void callbacks, two of them taking an int or an a_2.
 */
package com.google.android.gms.ads.p;

public interface c_2 {
    void D();

    void G();

    void M();

    void i0();

    void o0(int code);

    void p0(a_2 item);

    void w();

    void x();
}
