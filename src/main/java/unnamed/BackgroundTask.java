/*
 * Subclasses override the two empty hooks, and each start call runs doInBackground on a new
 * thread. cancel only stops onPostExecute from running; it neither interrupts nor stops
 * doInBackground. After doInBackground ends, the cancelled flag is checked on the main thread just
 * before onPostExecute would run.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the main thread unless cancel was
 * called in the meantime.
 */
public class BackgroundTask {
    private final Handler mainHandler;
    /**
     * The flag is volatile so a write from any thread is seen by the check on the main thread.
     */
    private volatile boolean cancelled = false;

    public BackgroundTask(Context context) {
        // A Handler on the main looper makes the posted result run on the UI thread, whichever
        // thread created the task.
        mainHandler = new Handler(context.getMainLooper());
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                // The result is posted even after cancel; the check inside the runnable is what
                // drops it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute();
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }

    protected void doInBackground() {
    }

    protected void onPostExecute() {
    }
}
