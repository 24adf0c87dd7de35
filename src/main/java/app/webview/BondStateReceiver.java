/*
 * A receiver paired with a latch that one thread waits on. It ignores other actions and other
 * devices' addresses, and counts down only on a settled bond state.
 */
package app.webview;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * Releases latch once the bond with address settles: bonded, or back to none.
 */
public final class BondStateReceiver extends BroadcastReceiver {
    public final String address;
    public final CountDownLatch latch;

    public BondStateReceiver(String address, CountDownLatch latch) {
        this.address = address;
        this.latch = latch;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Addresses are compared with String.equals, so case and format must match what the
        // platform reports.
        if (device == null || !this.address.equals(device.getAddress())) {
            return;
        }
        // A missing state extra reads as ERROR, which is neither settled state, so the latch stays
        // closed; BOND_BONDING is passed over the same way.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
            this.latch.countDown();
        }
    }
}
