/*
 * Sets the editor's initial surrounding text to the given sequence, treating it as starting at
 * offset zero.
 */
package app.webview;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoHelper {
    public static void setSurroundingSubText(EditorInfo editorInfo, CharSequence charSequence) {
        editorInfo.setInitialSurroundingSubText(charSequence, 0);
    }
}
