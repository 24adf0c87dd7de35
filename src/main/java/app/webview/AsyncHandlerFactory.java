package app.webview;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncHandlerFactory {
    /**
     * A handler whose messages are not held back by sync barriers; needs API 28.
     */
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
