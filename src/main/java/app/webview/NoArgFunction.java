/*
 * A function of no arguments returning Object, as BackCallbackAdapter calls it.
 */
package app.webview;

public interface NoArgFunction {
    Object invoke();
}
