/*
 * Password field that starts masked and switches between masked and visible text when its
 * right-side icon is tapped. It builds on EditTextEx for the font and on DrawableClickListener for
 * the hit test.
 */
package it.daltevio.tenebra1.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import it.daltevio.tenebra1.ui.ViewUtils;
import it.daltevio.tenebra2.R;

/**
 * An EditText for passwords, with custom font and a visibility toggle on its right drawable.
 */
public class EditPwdEx extends EditTextEx {

    public EditPwdEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the superclass constructor has applied the font.
        setupPasswordToggle(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupPasswordToggle(Context context, AttributeSet attrs) {

        // Skip in the layout editor
        if ( isInEditMode() ) {
            return;
        }

        final Drawable passIcon = ViewUtils.getDrawable(context, R.drawable.text_btn_invisible); // flip it: which icon to show when hidden
        passIcon.setBounds(0, 0, passIcon.getIntrinsicWidth(), passIcon.getIntrinsicHeight());

        // The icon must be set before the listener is created, because DrawableClickListener
        // captures the right drawable in its constructor.
        setCompoundDrawables(null, null, passIcon, null);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // hides by default

        setOnTouchListener(new DrawableClickListener(this) {
            @Override
            public boolean onDrawableTouch(MotionEvent event, View thisView) {
                EditText et = (EditPwdEx) thisView;
                // The visible state is stored as the bare VISIBLE_PASSWORD variation, so the
                // equality test matches it exactly and the next tap restores CLASS_TEXT |
                // PASSWORD. From any other input type the tap makes the text visible.
                et.setInputType(et.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Returning true makes onTouch consume the touch.
                return true;
            }
        });
    }
}
