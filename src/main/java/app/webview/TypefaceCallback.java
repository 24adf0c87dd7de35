package app.webview;

import android.graphics.Typeface;

/**
 * Receives a typeface once it is ready; its caller hands one in.
 */
public abstract class TypefaceCallback {
    public abstract void deliver(Typeface typeface);
}
