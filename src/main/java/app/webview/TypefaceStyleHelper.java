/*
 * Derives a typeface from a base family with an explicit numeric weight and italic flag.
 */
package app.webview;

import android.graphics.Typeface;

public abstract class TypefaceStyleHelper {
    public static Typeface create(Typeface typeface, int weight, boolean italic) {
        return Typeface.create(typeface, weight, italic);
    }
}
