/*
 * Maps between a number of dice and the id of its radio button in the change dice dialog. The
 * dialog can then check the button for a saved count and read the count back from the checked
 * button.
 */
package it.daltevio.tenebra1.ui;

import it.daltevio.tenebra2.R;

/**
 * The choices of the change dice dialog: one die or two, each with its radio button in
 * dialog_changedice.
 */
public enum DiceCountOption {

    ONE(1, R.id.dlgChangeDices_rdbOne),
    TWO(2, R.id.dlgChangeDices_rdbTwo);

    private final int number;
    private final int resId;

    private DiceCountOption(int number, int resId) {
        this.number = number;
        this.resId = resId;
    }

    /**
     * Returns null for a number of dice that is neither 1 nor 2.
     */
    public static DiceCountOption fromNumber(int number) {
        // Linear search over the two constants; fromNumber(3) or fromNumber(0) returns null.
        for (DiceCountOption option : values())
            if (option.number == number)
                return option;
        return null;
    }

    /**
     * Returns null for an id that is not one of the dialog's radio buttons.
     */
    public static DiceCountOption fromResId(int resId) {
        for (DiceCountOption option : values())
            if (option.resId == resId)
                return option;
        return null;
    }

    public int getResId() {
        return resId;
    }

    public int getNumber() {
        return number;
    }
}
