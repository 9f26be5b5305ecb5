package it.daltevio.tenebra1.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that applies the custom font given in its xml attributes.
 * All TextViews can be extended the same way
 */
public class EditTextEx extends EditText {
    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skip font loading in the layout editor
        if ( isInEditMode() ) {
            return;
        }

        // The font name comes from the xml attributes. A missing attribute or an unloadable font
        // leaves the default typeface.
        TextViewFontHelper.applyFont(this, context, attrs);
    }
}
