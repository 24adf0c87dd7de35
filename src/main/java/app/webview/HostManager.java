package app.webview;

/**
 * The back dispatcher that ActivityOwner keeps for its host.
 */
public final class HostManager {
}
