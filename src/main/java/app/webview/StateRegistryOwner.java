/*
 * Lets a caller reach an owner's StateRegistry through one getter.
 */
package app.webview;

public interface StateRegistryOwner {
    StateRegistry getSavedStateRegistry();
}
