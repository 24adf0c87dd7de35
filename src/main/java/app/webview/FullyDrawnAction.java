/*
 * Function object that reports the activity as fully drawn when invoked, and returns null because
 * it has no result.
 */
package app.webview;

public final class FullyDrawnAction implements NoArgFunction {
    public final BaseComponentActivity activity;

    public FullyDrawnAction(BaseComponentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.reportFullyDrawn();
        return null;
    }
}
