/*
 * Base for handlers that receive an Event through one abstract method.
 */
package app.webview;

public abstract class EventHandler {
    public abstract void handle(Event event);
}
