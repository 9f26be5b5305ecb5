/*
 * Spannable text that also carries a Gravity value, START until setGravity changes it; the class
 * only stores that value.
 */
package it.daltevio.tenebra1.util;

import android.text.SpannableString;
import android.view.Gravity;

public class GravitySpannableString extends SpannableString {
    private int gravity = Gravity.START;
    public GravitySpannableString(CharSequence source) {
        super(source);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

}
