/*
 * Holds one-element arrays with the selected and unselected dot drawable resource ids.
 */
package it.daltevio.tenebra1;

import it.daltevio.tenebra2.R;

public final class DotDrawables {

    public static final int[] selectedDot={R.drawable.dot_selected};
    public static final int[] unselectedDot={R.drawable.dot_unselected};

}
