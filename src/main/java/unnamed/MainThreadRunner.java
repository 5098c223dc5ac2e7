/*
 * One static Handler, bound to the main looper when the class loads, queues tasks onto the main
 * thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread, for callbacks that may arrive on another thread.
 */
public final class MainThreadRunner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MainThreadRunner() {
    }

    public static void runOnMainThread(Runnable task) {
        // Always posts, even when called on the main thread, so the task runs later rather than
        // inline.
        MAIN.post(task);
    }
}
