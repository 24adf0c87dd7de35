package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ReceiverCompat {
    /**
     * Android 13 and later require the exported flag; the Bluetooth broadcasts come from the
     * system.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
