/*
 * Anything that hands out its AppLifecycle through getLifecycle.
 */
package app.webview;

public interface LifecycleHolder {
    AppLifecycle getLifecycle();
}
