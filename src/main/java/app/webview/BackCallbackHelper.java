/*
 * Wraps the platform back-invocation API. createCallback turns a no-argument function into a
 * callback, and register and unregister cast their untyped arguments to the dispatcher and
 * callback types.
 */
package app.webview;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackCallbackHelper {
    public static final BackCallbackHelper INSTANCE = new BackCallbackHelper();

    public BackCallbackHelper() {
    }

    public final OnBackInvokedCallback createCallback(NoArgFunction onBackInvoked) {
        return new BackCallbackAdapter(1, onBackInvoked);
    }

    /**
     * The Object arguments are cast here, so anything other than a dispatcher and a callback
     * throws ClassCastException.
     */
    public final void register(Object dispatcher, int priority, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
    }

    public final void unregister(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
