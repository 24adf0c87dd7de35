/*
 * Anything that hands out a ModelStore through getViewModelStore.
 */
package app.webview;

public interface ModelStoreOwner {
    ModelStore getViewModelStore();
}
