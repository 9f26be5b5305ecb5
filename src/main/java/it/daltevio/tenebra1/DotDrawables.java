package it.daltevio.tenebra1;

/**
 * Each field is a one-element array; final fixes the array, not its element.
 */
public final class DotDrawables {

    public static final int[] selectedDot={2130837528};
    public static final int[] unselectedDot={2130837527};

}
