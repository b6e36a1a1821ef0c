package unnamed;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import videodata.VideoDataServer;

import static org.junit.Assert.fail;

/** Shared by the tests: the video-data stand-in, and waiting for background work. */
public class AppTestSupport {

    /** Starts the stand-in on a free port and points the app's settings at it. */
    public static HttpServer startVideoData(Context context) throws Exception {
        HttpServer server = VideoDataServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putString(AppPreferences.KEY_VIDEO_API_URL, base + "/youtube/v3")
                .putString(AppPreferences.KEY_SUGGEST_URL, base + "/complete/search")
                .putString(AppPreferences.KEY_API_KEY, "test-key")
                .commit();
        return server;
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
