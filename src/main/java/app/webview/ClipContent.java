/*
 * Abstraction over clip content: its description, content and link URIs, wrapped object and
 * permission request.
 */
package app.webview;

import android.content.ClipDescription;
import android.net.Uri;

public interface ClipContent {
    ClipDescription getDescription();

    void requestPermission();

    Uri getContentUri();

    Object getWrapped();

    Uri getLinkUri();
}
