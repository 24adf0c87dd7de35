/*
 * Handles web page permission and file-chooser requests for the main activity. Permission requests
 * go to the UI thread as a kind-1 TaskRunnable. File chooser requests launch the platform chooser
 * with request code 1003 and store the page's callback on the activity.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.taltaro.pos.MainActivity;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        this.activity.runOnUiThread(new TaskRunnable(this, 1, permissionRequest));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        ValueCallback<Uri[]> previousCallback = this.activity.fileChooserCallback;
        if (previousCallback != null) {
            // Only one chooser callback is kept, so the older one is completed with null and its
            // page stops waiting.
            previousCallback.onReceiveValue(null);
        }
        this.activity.fileChooserCallback = filePathCallback;
        try {
            this.activity.startActivityForResult(fileChooserParams.createIntent(), 1003);
            return true;
        } catch (ActivityNotFoundException e) {
            // No activity handles the chooser intent, so the stored callback is cleared and false
            // reports the request as unhandled.
            this.activity.fileChooserCallback = null;
            return false;
        }
    }
}
