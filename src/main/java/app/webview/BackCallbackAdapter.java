/*
 * Adapts a NoArgFunction to the platform back callback, so a back gesture calls it and discards
 * whatever it returns.
 */
package app.webview;

import android.window.OnBackInvokedCallback;

/**
 * A platform back callback that invokes function.
 */
public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final int kind;
    public final NoArgFunction function;

    public BackCallbackAdapter(int kind, NoArgFunction function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final void onBackInvoked() {
        this.function.invoke();
    }
}
