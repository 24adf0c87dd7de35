/*
 * Robolectric tests that call the helper classes the way their callers do. They check that
 * QueuedExecutor hands tasks to its delegate one at a time and in order, that the saved-state
 * creators read a parcel back, and that TaskRunnable delays the profile write and delivers a
 * typeface. Each test checks results through what the helpers hand on, log or return.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The helper classes, called as their callers call them. */
@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {
    @Test
    public void queuedExecutorRunsTasksOneAtATimeInOrderPastAThrowingTask() {
        List<Runnable> delegated = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        // delegated::add captures what the queue hands its delegate without running it, so the
        // test decides when each step runs.
        QueuedExecutor queue = new QueuedExecutor(delegated::add);
        queue.execute(() -> {
            ran.add("a");
            throw new IllegalStateException("a failed");
        });
        queue.execute(() -> ran.add("b"));
        // Two tasks are queued but only one is handed over; the next goes to the delegate only
        // after the current one runs.
        assertEquals(1, delegated.size());

        // Running a's wrapper rethrows its exception, yet b is handed on anyway, so a throwing
        // task does not stall the queue.
        assertThrows(IllegalStateException.class, () -> delegated.get(0).run());
        assertEquals(2, delegated.size());
        delegated.get(1).run();
        assertEquals(List.of("a", "b"), ran);

        // Once the queue has drained, a new task is handed over straight away as the third
        // delegated entry.
        queue.execute(() -> ran.add("c"));
        delegated.get(2).run();
        assertEquals(List.of("a", "b", "c"), ran);
    }

    @Test
    public void savedStatesReadBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        // The parcel holds, in order, the null that EMPTY writes, EMPTY as a parcelable, and a
        // Bundle; each read below consumes one of them.
        EmptySavedState.EMPTY.writeToParcel(parcel, 0);
        parcel.writeParcelable(EmptySavedState.EMPTY, 0);
        parcel.writeParcelable(new Bundle(), 0);
        parcel.setDataPosition(0);

        // A null super state reads back as the EMPTY singleton.
        assertSame(EmptySavedState.EMPTY, EmptySavedState.CREATOR.createFromParcel(parcel));
        ParcelState state = (ParcelState) ParcelState.CREATOR.createFromParcel(parcel);
        assertSame(EmptySavedState.EMPTY, state.superState);
        // The Bundle is a non-null super state where EmptySavedState expects none, and the test
        // expects its creator to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> EmptySavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void profileWriteIsPostedFiveToSixSecondsLater() throws Exception {
        // Kind 2 with the initializer and the application is expected to schedule the profile
        // write on the main looper.
        new TaskRunnable(new ProfileInstallerInitializer(), 2, RuntimeEnvironment.getApplication()).run();
        // The delay runs from now to the next scheduled main-looper task and must fall between
        // 5000 and 5999 ms.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("delay " + delay, delay >= 5000 && delay <= 5999);

        // Idling to one millisecond short of the delay, then giving a background thread time,
        // shows nothing was written early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
        // The last millisecond fires the task; the write runs on its own thread, so the loop polls
        // up to 100 times 50 ms, five seconds in all, for the log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ProfileInstaller").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("Installing profile for com.taltaro.pos", ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
    }

    @Test
    public void typefaceReachesTheCallback() {
        List<Typeface> delivered = new ArrayList<>();
        // Kind 3 with a callback and a typeface is expected to hand that typeface to deliver
        // exactly once.
        new TaskRunnable(new TypefaceCallback() {
            @Override
            public void deliver(Typeface typeface) {
                delivered.add(typeface);
            }
        }, 3, Typeface.MONOSPACE).run();
        assertEquals(List.of(Typeface.MONOSPACE), delivered);
    }
}
