/*
 * Loads fonts from app assets by file name and keeps each in a static map, so each font is read
 * once per process.
 */
package it.daltevio.tenebra1.util;

import android.content.Context;
import android.graphics.Typeface;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra2.R;

import java.util.Hashtable;

public class TypefaceCache {
    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(String fontName, Context context) {
        // The core font placeholder is replaced by the font currently chosen for the app
        if (fontName.equals(context.getString(R.string.fnt_FontCore))) {
            fontName = AppState.fontName;
        }

        // The key is the resolved file name, so the placeholder and the chosen font share one
        // entry.
        Typeface tf = cache.get(fontName);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontName);
            }
            catch (Exception e) {
                // A font that fails to load is not cached, so it is retried on the next call.
                return null;
            }
            cache.put(fontName, tf);
        }
        return tf;
    }
}
