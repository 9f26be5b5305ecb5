package it.daltevio.tenebra1.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox that applies the custom font given in its xml attributes.
 * All TextViews can be extended the same way
 */
public class CheckBoxEx extends CheckBox {

    public CheckBoxEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skip font loading in the layout editor
        if ( isInEditMode() ) {
            return;
        }

        // The font name comes from the view's own xml attributes. With no font attribute, or a
        // font that fails to load, the view keeps its default typeface.
        TextViewFontHelper.applyFont(this, context, attrs);
    }
}
