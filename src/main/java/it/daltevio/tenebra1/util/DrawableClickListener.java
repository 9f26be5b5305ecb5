/*
 * Touch listener that reacts only to presses on a TextView's right compound drawable. The
 * constructor captures that drawable once. onTouch hit-tests each ACTION_DOWN against the
 * drawable's area, with a tolerance. Only after a hit does it ask the subclass, through
 * onDrawableTouch, whether the touch is consumed.
 */
package it.daltevio.tenebra1.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener that reacts to touches on the right compound drawable of a TextView.
 */
public abstract class DrawableClickListener implements View.OnTouchListener {
    Drawable drawable;
    private int slop = 10;
    public DrawableClickListener(TextView editText ) {
        drawable = getCompoundDrawable(editText);
    }

    /**
     * Index 2 of the left, top, right, bottom array is the right drawable. It is null when none
     * was set before construction, and onTouch then returns false for every touch.
     */
    private Drawable getCompoundDrawable(TextView editText) {
        Drawable[] drawables = editText.getCompoundDrawables();
        if (drawables != null && drawables.length == 4)
            return drawables[2];
        return null;
    }

    public abstract boolean onDrawableTouch(final MotionEvent event, View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean toReturn = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN && drawable!=null ) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Rect bounds = drawable.getBounds();
            // The hit box spans from the drawable's width plus slop in from the right edge to slop
            // past the right padding, and vertically the padded area widened by slop. For example,
            // width 300, drawable 48 and right padding 12 give x in 242..298.
            toReturn = x >= (v.getWidth() - bounds.width() - slop) &&
                    x <= (v.getWidth() - v.getPaddingRight()) + slop &&
                    y >= v.getPaddingTop() - slop && y <= (v.getHeight() - v.getPaddingBottom()) + slop &&
                    onDrawableTouch(event, v);
        }
        return toReturn;
    }
}
