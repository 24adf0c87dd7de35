/*
 * A Runnable that switches on kind: kind 1 starts a named thread that writes the install profile,
 * and any other kind does nothing.
 */
package app.webview;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

/**
 * Kind 1 writes the app's install profile on a background thread.
 */
public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // run returns at once and the write happens on the new thread, so a main-thread
                // caller is not held up.
                new Thread(() -> ProfileInstaller.writeProfile(this.context), "profile-writer").start();
                return;
            default:
                return;
        }
    }
}
