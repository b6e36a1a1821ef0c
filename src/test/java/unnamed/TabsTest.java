/*
 * Exercises MainActivity's tabs against the local video-data server: typing and searching fill the
 * search fragment's lists, broadcasts refresh history and related videos, and dialogs build and
 * clear playlists. Rows are reached by laying lists out at a fixed size, lists are compared as
 * strings of short ids, and since loading runs in the background most checks poll with waitFor. A
 * tapped row is checked through the last broadcast, which carries the whole list and the tapped
 * position. VideoRepository is also called directly to see how failed requests end.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenletra.watching.MainActivity;
import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.MeasureSpec.*;
import static android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's Search, Playlist, History and Related tabs, and VideoRepository, with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTestSupport {
    private MainActivity activity;
    private VideoRepository repository;

    @Before
    public void setUp() {
        repository = new VideoRepository(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment tab(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private <T extends View> T find(Class<?> tab, int id) {
        // The tab must be attached with its view created, as setup() leaves the activity.
        return tab(tab).getView().findViewById(id);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 1000 × 700 makes the list bind holders for the rows in view;
        // findViewHolderForAdapterPosition finds no others, so far rows must be scrolled to first.
        list.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(700, EXACTLY));
        list.layout(0, 0, 1000, 700);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The ids' last two digits. */
    static String ids(List<VideoObject> videos) {
        StringBuilder b = new StringBuilder();
        // Cutting nine characters keeps the last two digits: vid00000031 becomes 31, and three
        // videos read as "32 33 31".
        for (VideoObject v : videos) b.append(b.length() > 0 ? " " : "").append(v.getVideoId().substring(9));
        return b.toString();
    }

    private static String items(RecyclerView list) {
        return ids(((VideoListAdapter) list.getAdapter()).getItems());
    }

    private void assertPlayed(String videos, int position) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is read, so this must run right after the tap.
        Intent play = sent.get(sent.size() - 1);
        assertEquals("action.mwave.ACTION_ITEM_LISTVIEW_CLICKED", play.getAction());
        assertEquals(videos, ids(play.<VideoObject>getParcelableArrayListExtra("videoLists")));
        assertEquals(position, play.getIntExtra("videoPosition", -1));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int position) {
        dialog().getListView().performItemClick(null, position, position);
    }

    private EditText searchFor(String keyword) {
        EditText edit = find(SearchFragment.class, R.id.edit_text);
        edit.requestFocus();
        edit.setText(keyword);
        // Sends the keyboard's search action, the path a user takes to submit.
        edit.onEditorAction(IME_ACTION_SEARCH);
        return edit;
    }

    private void results(String order) throws Exception {
        RecyclerView list = find(SearchFragment.class, R.id.recyclerView);
        waitFor(() -> order.equals(items(list)));
    }

    private void menu(int item) {
        find(SearchFragment.class, R.id.btn_sort).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void searchSuggestsWhileTypingAndPlaysATappedResult() throws Exception {
        EditText edit = find(SearchFragment.class, R.id.edit_text);
        RecyclerView suggestions = find(SearchFragment.class, R.id.recyclerViewSuggestion);
        RecyclerView results = find(SearchFragment.class, R.id.recyclerView);
        edit.requestFocus();
        // Two letters typed without submitting bring suggestions; tapping one empties them and
        // searches its text, whose first page holds 20 results.
        edit.setText("li");
        waitFor(() -> count(suggestions) > 0);
        View first = row(suggestions, 0);
        assertEquals("live", ((TextView) first).getText().toString());
        first.performClick();
        assertEquals(0, count(suggestions));
        waitFor(() -> count(results) == 20);
        row(results, 2).performClick();
        assertPlayed(items(results), 2);
    }

    @Test
    public void keyboardSearchNeedsAKeywordAndClearEmptiesIt() throws Exception {
        // An empty keyword only toasts.
        EditText edit = searchFor("");
        assertEquals("Please enter a keyword to search.", ShadowToast.getTextOfLatestToast());
        searchFor("guide");
        results("21 23 29 32 35");
        // Waiting and idling give a late suggestion reply time to arrive before the list is
        // checked to be empty.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("no suggestions over the results", 0, count(find(SearchFragment.class, R.id.recyclerViewSuggestion)));
        View clear = find(SearchFragment.class, R.id.btn_clear_text_search);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    /**
     * Starts a stale load whose video requests hang, then the fresh one; once the fresh load's
     * background work is done, the stale requests fail and end theirs.
     */
    private void replaceWhileLoading(int requests, Runnable stale, Runnable fresh) throws Exception {
        String api = prefs.getVideoApiUrl();
        List<Socket> held = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0)) {
            // accept gives up after 5 s instead of blocking the test if the app never connects.
            silent.setSoTimeout(5000);
            put(AppPreferences.KEY_VIDEO_API_URL, "http://127.0.0.1:" + silent.getLocalPort());
            stale.run();
            // Accepting exactly that many connections shows the stale requests are in flight, and
            // never answering keeps them hanging.
            for (int i = 0; i < requests; i++) held.add(silent.accept());
            // The address goes back to the real server before the fresh load, so only the stale
            // requests are stuck.
            put(AppPreferences.KEY_VIDEO_API_URL, api);
            fresh.run();
            Thread.sleep(300);
        }
        // The server socket is closed by now; closing the held ones makes the stale requests fail,
        // and the sleep gives their work time to end before the caller checks the results.
        for (Socket socket : held) socket.close();
        Thread.sleep(300);
    }

    @Test
    public void sortDialogAndMusicOnlyChangeTheResults() throws Exception {
        searchFor("guide");
        results("21 23 29 32 35");
        menu(R.id.menu_sort);
        // The third entry of the sort dialog reorders the same five results.
        pick(2);
        press(BUTTON_POSITIVE);
        results("23 21 32 35 29");
        // A stale "live" search left hanging must not replace the fresh "guide" results, still in
        // the chosen order.
        replaceWhileLoading(1, () -> searchFor("live"), () -> searchFor("guide"));
        results("23 21 32 35 29");
        searchFor("live");
        // Music only narrows "live" to twelve results.
        menu(R.id.menu_music_only);
        results("15 10 01 13 02 11 09 04 14 08 12 06");
    }

    @Test
    public void moreResultsLoadOnScrollUntilTheLastPage() throws Exception {
        searchFor("live");
        RecyclerView results = find(SearchFragment.class, R.id.recyclerView);
        waitFor(() -> count(results) == 20);
        String shown = items(results);
        // The first layout binds rows; the scroll then brings row 19 into view, and tapping it
        // sends the 20 shown.
        row(results, 0);
        results.scrollBy(0, 100000);
        row(results, 19).performClick();
        assertPlayed(shown, 19);
        // Reaching the end loads a next page, 23 in all; scrolling again adds nothing since that
        // page was the last.
        waitFor(() -> count(results) == 23);
        results.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        assertEquals(23, count(results));
    }

    private RecyclerView history(String order, VideoObject... videos) throws Exception {
        PlaylistVideoLoader loader = new PlaylistVideoLoader(app);
        for (VideoObject v : videos) {
            // History is keyed by video id, so an existing row is updated instead of inserted
            // twice.
            if (loader.contains(v.getVideoId())) loader.update(v);
            else loader.insert(v);
        }
        broadcast("ACTION_REFRESH_HISTORY");
        RecyclerView list = find(HistoryFragment.class, R.id.recyclerView);
        waitFor(() -> order.equals(items(list)));
        return list;
    }

    private static VideoObject video(String id, int historyIndex) {
        VideoObject v = new VideoObject();
        v.setId("vid000000" + id);
        v.setImageUrl("image" + id);
        v.setHistoryIndex(historyIndex);
        return v;
    }

    @Test
    public void historyListsPlayedVideosNewestFirst() throws Exception {
        // History sorts by history index, highest first: 9, 7, 5 gives 32 33 31; raising 31 to 10
        // then moves it to the front.
        RecyclerView list = history("32 33 31", video("31", 5), video("32", 9), video("33", 7));
        row(list, 1).performClick();
        assertPlayed("32 33 31", 1);
        history("31 32 33", video("31", 10));
    }

    @Test
    public void longPressMakesAPlaylistThatOpensPlaysClearsAndCloses() throws Exception {
        // With no playlist saved, the first choice leads to a dialog asking a name, whose custom
        // view holds the EditText.
        row(history("41", video("41", 1)), 0).performLongClick();
        pick(0);
        ViewGroup custom = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Fav");
        press(BUTTON_POSITIVE);
        PlaylistFragment playlists = (PlaylistFragment) tab(PlaylistFragment.class);
        RecyclerView list = find(PlaylistFragment.class, R.id.recyclerView);
        waitFor(() -> count(list) == 1);
        assertEquals("Fav", text(row(list, 0), R.id.txt_name));
        // The count line reads "N videos", here 1.
        assertEquals("1 videos", text(row(list, 0), R.id.txt_author));

        row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        // Opening a playlist puts a child fragment in the Playlist tab, whose own list holds that
        // playlist's videos.
        View opened = playlists.getChildFragmentManager().getFragments().get(0).getView();
        RecyclerView videos = opened.findViewById(R.id.recyclerView);
        waitFor(() -> count(videos) == 1);
        row(videos, 0).performClick();
        assertPlayed("41", 0);

        // A second playlist with its own video shows that clearing touches only the opened one,
        // whose thumbnail is reset to empty.
        long other = new PlaylistStore(app).insert("Other").getId();
        new PlaylistItemStore(app).insert(other, video("42", 2));
        opened.findViewById(R.id.btn_clear_all).performClick();
        press(BUTTON_POSITIVE);
        waitFor(() -> count(videos) == 0 && "0 videos".equals(text(row(list, 0), R.id.txt_author)));
        assertEquals("", new PlaylistStore(app).getAll().get(0).getThumbnail());
        assertEquals("another playlist keeps its videos", "42", ids(new PlaylistVideoLoader(app).loadVideos(other)));

        // Back pops the opened playlist off the child back stack and closes the dialog; after that
        // the tab's own onBackPressed returns true.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, playlists.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(dialog().isShowing());
        assertTrue(playlists.onBackPressed());
    }

    @Test
    public void addingNeedsANameOrTakesASavedPlaylist() throws Exception {
        View row = row(history("42", video("42", 1)), 0);
        row.performLongClick();
        pick(0);
        // Confirming without a name only toasts and saves nothing.
        press(BUTTON_POSITIVE);
        assertEquals("Please enter a playlist name.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new PlaylistStore(app).getAll().size());

        // Once a playlist exists, the same first choice adds the video to it directly, raising its
        // count to 1.
        new PlaylistStore(app).insert("Saved");
        row.performLongClick();
        pick(0);
        assertEquals(1, new PlaylistStore(app).getAll().get(0).getCount());
        assertEquals("42", ids(new PlaylistVideoLoader(app).loadVideos(1)));
    }

    private void current(String id) {
        // The related tab follows the current video id in preferences and reloads when this
        // broadcast arrives.
        prefs.setCurrentVideoId(id);
        broadcast("INTENT_CURRENT_TRACK_PLAYING");
    }

    @Test
    public void relatedShowsTheCurrentVideoAndItsRelatedOnes() throws Exception {
        View page = tab(RelatedVideoFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Before any current video, the list is hidden and the title blank.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("", text(page, R.id.txt_name));
        current("vid00000001");
        // Video 01 brings its title, author and a first page of 20 related videos; scrolling to
        // the end loads 3 more.
        waitFor(() -> count(list) == 20 && "Rain Quartet".equals(text(page, R.id.txt_author)));
        assertEquals("Rain Quartet - Live at the Harbor", text(page, R.id.txt_name));
        row(list, 0);
        list.scrollBy(0, 100000);
        waitFor(() -> count(list) == 23);
        list.scrollToPosition(22);
        row(list, 22).performClick();
        assertPlayed(items(list), 22);

        current("vid00000039");
        waitFor(() -> count(list) == 2 && "How Tides Work".equals(text(page, R.id.txt_name)));
        // Two stale requests for 01 are left hanging while 39 loads, and must not replace its 2
        // results.
        replaceWhileLoading(2, () -> current("vid00000001"), () -> current("vid00000039"));
        waitFor(() -> list.getVisibility() == View.VISIBLE && count(list) == 2);

        current("vid00000001");
        // Clearing the current id right after 01 blanks the title and hides the list, and the load
        // started for 01 shows nothing when it returns.
        current("");
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("a closed video's loads are dropped", "", text(page, R.id.txt_name));
        assertEquals(View.GONE, list.getVisibility());
    }

    private void put(String key, String value) {
        app.getSharedPreferences("app_preferences", 0).edit().putString(key, value).commit();
    }

    private void key(String key) {
        put(AppPreferences.KEY_API_KEY, key);
    }

    @Test
    public void aFailedRequestGivesAnEmptyListAndEndsPaging() {
        // A successful search leaves a next-page token; with the key changed, the search comes
        // back empty and the token is reset to null, so paging ends.
        repository.searchVideos("live", 0);
        key("");
        assertEquals(0, repository.searchVideos("live", 0).size());
        assertNull(repository.getNextPageToken());

        // With the server stopped every call fails: related videos and suggestions come back empty
        // and fillDetails leaves the title unset.
        server.stop(0);
        key("k");
        assertEquals(0, repository.getRelatedVideos("vid00000001").size());
        VideoObject video = new VideoObject();
        video.setId("vid00000001");
        assertNull(repository.fillDetails(app, video).getTitle());
        assertEquals(0, VideoRepository.getSuggestions("li").size());
    }
}
