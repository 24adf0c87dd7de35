/*
 * Turns Bluetooth discovery broadcasts into calls on the page's JavaScript through the bridge. A
 * found broadcast becomes a zposBtFound call carrying the device's JSON as a string. The finished
 * broadcast unregisters the receiver and then calls zposBtDone. The window.fn&& guard keeps a page
 * that lacks either function from throwing.
 */
package app.webview;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 1 reports each device that discovery finds to the page, then the end of discovery.
 */
public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    public final int kind;
    public final TaltaroPrinterBridge bridge;

    public BluetoothDiscoveryReceiver(int kind, TaltaroPrinterBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // A found broadcast without a device extra is dropped and never reported.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            try {
                // JSONObject.quote turns the JSON text into a JavaScript string literal, so the
                // page gets text to parse; a JSONException silently skips this device.
                String json = TaltaroPrinterBridge.deviceToJson(device).toString();
                this.bridge.evaluateJs("window.zposBtFound&&zposBtFound(" + JSONObject.quote(json) + ");");
            } catch (JSONException ignored) {
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Unregistering before the done call keeps this receiver from reporting more devices
            // after the page has been told discovery ended.
            this.bridge.unregisterBtReceiver();
            this.bridge.evaluateJs("window.zposBtDone&&zposBtDone();");
        }
    }
}
