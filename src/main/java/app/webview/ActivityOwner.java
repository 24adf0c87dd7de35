/*
 * Exposes a fragment activity as the model-store, lifecycle and saved-state owner by forwarding
 * each getter to it. It also builds a Handler on the constructing thread's looper and a new
 * HostManager.
 */
package app.webview;

import android.os.Handler;

public final class ActivityOwner implements ModelStoreOwner, LifecycleHolder, StateRegistryOwner {
    public final BaseFragmentActivity owner;
    public final HostManager hostManager;
    public final BaseComponentActivity activity;
    public final Handler handler;

    public ActivityOwner(BaseFragmentActivity owner) {
        this.owner = owner;
        this.handler = new Handler();
        this.hostManager = new HostManager();
        // This is the same object as owner, kept under its component-activity type.
        this.activity = owner;
    }

    @Override
    public final AppLifecycle getLifecycle() {
        return this.owner.lifecycleRegistry;
    }

    @Override
    public final StateRegistry getSavedStateRegistry() {
        return this.owner.getSavedStateRegistry();
    }

    @Override
    public final ModelStore getViewModelStore() {
        return this.owner.getViewModelStore();
    }
}
