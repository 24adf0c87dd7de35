package app.webview;

/**
 * An event that EventHandler receives.
 */
public final class Event {
}
