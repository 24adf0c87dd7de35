package app.webview;

import android.app.Activity;

/**
 * The activity base that holds the saved-state registry and the view-model store.
 */
public class BaseComponentActivity extends Activity {
    public final StateRegistry savedStateRegistry = new StateRegistry();
    public final ModelStore viewModelStore = new ModelStore();

    public StateRegistry getSavedStateRegistry() {
        return this.savedStateRegistry;
    }

    public ModelStore getViewModelStore() {
        return this.viewModelStore;
    }
}
