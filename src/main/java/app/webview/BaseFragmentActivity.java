package app.webview;

/**
 * The activity base that holds the lifecycle and creates its ActivityOwner.
 */
public class BaseFragmentActivity extends BaseComponentActivity {
    public final AppLifecycle lifecycleRegistry = new AppLifecycle();
    // Created with the activity, on the main thread, whose looper its Handler binds to.
    public final ActivityOwner activityOwner = new ActivityOwner(this);
}
