package app.webview;

/**
 * The activity's saved-state registry, as ActivityOwner hands it out.
 */
public final class StateRegistry {
}
