/*
 * Multi-purpose Runnable whose kind picks the action and how receiver and argument are cast. Kind
 * 0 runs a queued task and then advances its QueuedExecutor. Kind 1 answers a WebView permission
 * request. Kind 2 schedules a delayed task on the main looper, and any other kind hands a Typeface
 * to a callback. A receiver or argument of the wrong type for the kind throws ClassCastException.
 */
package app.webview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;

import com.taltaro.pos.MainActivity;

import java.util.Random;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public TaskRunnable(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                QueuedExecutor queuedExecutor = (QueuedExecutor) this.receiver;
                Runnable runnable = (Runnable) this.argument;
                try {
                    runnable.run();
                    return;
                } finally {
                    // This runs in finally so that a task's exception still moves the queue on;
                    // otherwise active would stay set and no later task would run.
                    queuedExecutor.scheduleNext();
                }
            case 1:
                ChromeClient chromeClient = (ChromeClient) this.receiver;
                PermissionRequest request = (PermissionRequest) this.argument;
                boolean hasVideoCapture = false;
                // Only video capture is ever granted. A request naming only other resources is
                // denied, and one naming video capture plus others gets just video capture.
                for (String resource : request.getResources()) {
                    if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                        hasVideoCapture = true;
                    }
                }
                if (!hasVideoCapture) {
                    request.deny();
                    return;
                }
                MainActivity mainActivity = chromeClient.activity;
                if (mainActivity.hasCameraPermission()) {
                    request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                    return;
                } else {
                    // Keep the request until the camera permission result arrives.
                    mainActivity.pendingPermission = request;
                    // Request code 1002 identifies this camera request when its permission result
                    // comes back.
                    PermissionHelper.requestPermissions(mainActivity, new String[]{"android.permission.CAMERA"}, 1002);
                    return;
                }
            case 2:
                Context context = (Context) this.argument;
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? AsyncHandlerFactory.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // The delay is 5000 ms plus 0 to 999 ms, for example 5000 + 420 = 5420 ms. From
                // API 28 the main-looper handler comes from AsyncHandlerFactory.
                handler.postDelayed(new ContextTask(context, 1), new Random().nextInt(1000) + 5000);
                return;
            default:
                ((TypefaceCallback) this.receiver).deliver((Typeface) this.argument);
                return;
        }
    }
}
