package it.daltevio.tenebra1.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import it.daltevio.tenebra2.R;

/**
 * Imports custom fonts from xml attributes, Imported by custom views.
 */
public class TextViewFontHelper {

    public static void applyFont(TextView tv, Context context, AttributeSet attributeSet) {

        TypedArray ta =
                context.obtainStyledAttributes(attributeSet, R.styleable.TextViewEx);
        // If the font attribute is absent it is null and nothing changes.
        setFont(tv, ta.getString(R.styleable.TextViewEx_font), context);

        // The TypedArray must be recycled once the value has been read.
        ta.recycle();
    }

    public static void setFont(TextView tv, String fontName, Context context) {
        if (fontName == null) {return;}

        Typeface typeface = TypefaceCache.getTypeface(fontName, context);
        if (typeface != null) {
            tv.setTypeface(typeface);
        }
    }
}
