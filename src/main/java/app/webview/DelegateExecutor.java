package app.webview;

/**
 * Where QueuedExecutor runs its tasks; its caller hands one in.
 */
public interface DelegateExecutor {
    void execute(Runnable runnable);
}
