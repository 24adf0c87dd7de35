package app.webview;

/**
 * The activity's view-model store, as ActivityOwner hands it out.
 */
public final class ModelStore {
}
