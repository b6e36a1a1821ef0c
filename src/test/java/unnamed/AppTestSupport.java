/*
 * Base of the Robolectric tests: before each test it starts a local HTTP server from
 * VideoDataServer, points the app's "app_preferences" at it with a key and allows overlays, and
 * after the test it stops the server. The broadcast and dialog helpers idle the main looper, so
 * receivers and clicks have run when they return, while waitFor polls for results that arrive from
 * background threads.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

import videodata.VideoDataServer;

import static org.junit.Assert.fail;

/**
 * Shared by the tests: the video-data stand-in with the app's settings pointed at it and overlay
 * permission granted, the app's broadcasts and dialog buttons, and waiting for background work.
 */
public abstract class AppTestSupport {
    /**
     * JUnit builds a new instance per test, so these are taken from the application Robolectric
     * set up for that test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AppPreferences prefs = new AppPreferences(app);
    protected HttpServer server;

    /** Starts the stand-in on a free port and points the app's settings at it. */
    @Before
    public void startVideoData() throws Exception {
        // Port 0 lets the system choose a free port, read back from the bound address.
        server = VideoDataServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putString(AppPreferences.KEY_VIDEO_API_URL, base + "/youtube/v3")
                .putString(AppPreferences.KEY_SUGGEST_URL, base + "/complete/search")
                .putString(AppPreferences.KEY_API_KEY, "test-key")
                .commit();
        // From here on Robolectric reports drawing overlays as allowed.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopVideoData() {
        server.stop(0);
    }

    /** Sends the intent and runs what it set off on the main looper. */
    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Sends the app's own action, given without its "action.mwave." prefix. */
    protected void broadcast(String action) {
        send(new Intent("action.mwave." + action));
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idling each round runs callbacks that background work posted to the main thread; 500
            // rounds with 10 ms sleeps give about five seconds before the test fails.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
