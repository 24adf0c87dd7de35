/*
 * A Runnable that switches on kind: kind 1 asks the system for the camera permission through the
 * bridge's activity, and other kinds do nothing; MainActivity runs it with runOnUiThread.
 */
package app.webview;

import android.Manifest;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

/**
 * Kind 1 asks for the camera permission; the result comes back with request code 1002.
 */
public final class PermissionTask implements Runnable {
    public final TaltaroPrinterBridge bridge;
    public final int kind;

    public PermissionTask(TaltaroPrinterBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // 1002 must match the code MainActivity.onRequestPermissionsResult checks, or the
                // answer is dropped there.
                PermissionHelper.requestPermissions(this.bridge.activity, new String[]{Manifest.permission.CAMERA}, 1002);
                return;
            default:
                return;
        }
    }
}
