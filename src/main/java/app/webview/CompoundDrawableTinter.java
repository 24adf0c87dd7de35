/*
 * Contract for views that accept a tint list and a blend mode for their compound drawables.
 */
package app.webview;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface CompoundDrawableTinter {
    void setSupportCompoundDrawablesTintList(ColorStateList colorStateList);

    void setSupportCompoundDrawablesTintMode(PorterDuff.Mode mode);
}
