package app.webview;

/**
 * The activity's lifecycle, as ActivityOwner hands it out.
 */
public final class AppLifecycle {
}
