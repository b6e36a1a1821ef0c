package unnamed;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.zenletra.watching.model.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings joins, the history and playlist storage, and the helpers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static VideoObject video(String id, int historyIndex) {
        VideoObject video = new VideoObject();
        video.setId(id);
        video.setTitle("Title " + id);
        video.setHistoryIndex(historyIndex);
        return video;
    }

    private static List<String> ids(ArrayList<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject video : videos) {
            ids.add(video.getVideoId());
        }
        return ids;
    }

    @Test
    public void valuesSetUnderOneNameAreReadUnderTheOthers() {
        AppPreferences prefs = new AppPreferences(context);
        prefs.setAppOpened(true);
        prefs.setPlayerShowing(true);
        prefs.setPlayerMode(1);
        prefs.setCurrentVideoId("abc");
        AppPreferences again = new AppPreferences(context);
        assertTrue(again.isAppOpen());
        assertTrue(again.isServiceRunning());
        assertEquals(1, again.getFloatState());
        assertEquals("abc", again.getCurrentTrack());
        assertTrue("nothing would ever play", again.isPlayAllowed());

        Parcel parcel = Parcel.obtain();
        video("xyz", 3).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VideoObject read = VideoObject.CREATOR.createFromParcel(parcel);
        assertEquals("xyz", read.getVideoId());
        assertEquals(3, read.getHistoryIndex());
    }

    @Test
    public void replayUpdatesTheSameHistoryRowNewestIndexFirst() {
        PlaylistVideoLoader history = new PlaylistVideoLoader(context);
        history.insert(video("a", 0));
        history.insert(video("b", 1));
        assertTrue(history.contains("a"));
        assertFalse(history.contains("c"));
        history.update(video("a", 2));
        assertEquals(Arrays.asList("a", "b"), ids(history.loadHistory()));
        assertEquals(2, history.loadHistory().get(0).getHistoryIndex());
    }

    @Test
    public void playlistKeepsItsVideosInOrderAndClearAllEmptiesOnlyIt() {
        PlaylistStore playlists = new PlaylistStore(context);
        long first = playlists.insert("First").getId();
        long second = playlists.insert("Second").getId();
        PlaylistItemStore items = new PlaylistItemStore(context);
        items.insert(first, video("b", 0));
        items.insert(first, video("a", 0));
        items.insert(second, video("c", 0));
        PlaylistVideoLoader loader = new PlaylistVideoLoader(context);
        assertEquals(Arrays.asList("b", "a"), ids(loader.loadVideos(first)));

        items.deleteAll(first);
        assertTrue(loader.loadVideos(first).isEmpty());
        assertEquals(1, loader.loadVideos(second).size());
    }

    @Test
    public void cancelledTaskSkipsOnPostExecute() throws Exception {
        final AtomicInteger posted = new AtomicInteger();
        final AtomicInteger worked = new AtomicInteger();
        BackgroundTask cancelled = new BackgroundTask(context) {
            @Override
            protected void doInBackground() {
                worked.incrementAndGet();
            }

            @Override
            protected void onPostExecute() {
                posted.addAndGet(100);
            }
        };
        cancelled.start();
        cancelled.cancel();
        new BackgroundTask(context) {
            @Override
            protected void doInBackground() {
                worked.incrementAndGet();
            }

            @Override
            protected void onPostExecute() {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                posted.incrementAndGet();
            }
        }.start();
        AppTestSupport.waitFor(() -> worked.get() == 2 && posted.get() > 0);
        Thread.sleep(50);
        AppTestSupport.waitFor(() -> true);
        assertEquals(1, posted.get());
    }
}
