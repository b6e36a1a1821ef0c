/*
 * Drives the floating player service under Robolectric the way the app does. Broadcasts reach it
 * through the application, page callbacks arrive through the JavaScript interface object the
 * service registered on its WebView, and results are read back from the overlay's views, the
 * WebView's last loaded URL, preferences, notifications and the broadcasts the app sent. Each test
 * starts from a freshly created service whose overlay window is taken as the root view. Most
 * helpers idle the main looper after acting, so posted work has run before the assertions.
 */
package com.zenletra.watching.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenletra.watching.MainActivity;
import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;
import com.zenletra.watching.ui.BaseMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppTestSupport;
import unnamed.PlaybackUtils;
import unnamed.PlaylistVideoLoader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The floating player (jobs 11-19): PlayerService as the host creates it, driven by the app's broadcasts and its page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends AppTestSupport {
    /**
     * Kept so tests can reach the service instance, call its listener methods and destroy it.
     */
    private ServiceController<PlayerService> service;
    private View root;
    private WebView web;
    private PlayerService.PlayerJsInterface js;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PlayerService.class).create();
        // Creating the service adds its overlay through the window manager; as the first window of
        // the test it sits at index 0, which later leaves ServiceFloating's window at index 1.
        root = windows().get(0);
        web = v(R.id.webView);
        // Fetched under the name the player page calls, so tests can play the page's part by
        // invoking its methods directly.
        js = (PlayerService.PlayerJsInterface) shadowOf(web).getJavascriptInterface("PlayerJavaInterface");
    }

    private static List<View> windows() {
        // Robolectric's window manager shadow records every view added through it, in order of
        // addition.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Plays videos a, b, c from the position, as a list tap does; then the page reports ready. */
    private void play(int position) {
        ArrayList<VideoObject> list = new ArrayList<>();
        for (String id : new String[]{"a", "b", "c"}) {
            VideoObject video = new VideoObject();
            video.setId(id);
            video.setTitle("T" + id);
            list.add(video);
        }
        // Goes through the same call a list tap uses; the idle delivers the resulting work before
        // the page's ready callback is played.
        PlaybackUtils.playVideos(app, list, position);
        ShadowLooper.idleMainLooper();
        js.onPlayerReady();
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T v(int id) {
        return root.findViewById(id);
    }

    private static Intent in(String action) {
        // Builds the same intent as broadcast(action) but returns it, so extras can be added
        // before send.
        return new Intent("action.mwave." + action);
    }

    private void click(int id) {
        v(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void state(int state) {
        js.onPlayerStateChanged(state);
        ShadowLooper.idleMainLooper();
    }

    /** The service times a tap with the wall clock, so the events go in without idling between them. */
    private void touch(int... actions) {
        for (int action : actions) {
            // The arguments are down time, event time, action, x, y and meta state; every event
            // has time 0, and only ACTION_DOWN (0) lands at y 100 while the rest land at y 1000,
            // so a down followed by a move travels 900 pixels.
            v(R.id.viewTouch).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == 0 ? 100 : 1000, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private String url() {
        // Every command the service gives the page is a javascript: URL passed to loadUrl, so this
        // shows its latest command.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String load(String id) {
        return "javascript:loadVideo(\"" + id + "\");";
    }

    private int icon(int id) {
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    private void putInt(String key, int value) {
        // Writes to the same "app_preferences" file the app's settings live in; commit makes the
        // value visible before the next step.
        app.getSharedPreferences("app_preferences", 0).edit().putInt(key, value).commit();
    }

    /** The latest broadcast the app sent whose action ends so, or null. */
    private Intent latest(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first, so of repeated broadcasts the last one counts.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().endsWith(action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private boolean full() {
        // Needs at least one FULL_SCREEN broadcast to have been sent; its "full" extra tells
        // whether the player last went into or out of full screen.
        return latest("FULL_SCREEN").getBooleanExtra("full", false);
    }

    @Test
    public void playsAListThroughThePlayerPage() {
        // Position 1 of a, b, c starts at b, so b is loaded and becomes the newest history entry.
        play(1);
        assertEquals(View.VISIBLE, root.getVisibility());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("PlayerJavaInterface.onPlayerReady()"));
        assertEquals(load("b"), url());
        assertEquals("b", new PlaylistVideoLoader(app).loadHistory().get(0).getVideoId());

        // Times come in seconds: 95 shows as 01:35 and 200 as 03:20, while the seek bar works in
        // milliseconds, so its progress is 95 × 1000 = 95000.
        js.onCurrentTimeChanged(95, 200);
        state(1);
        assertEquals(R.drawable.ic_pause_circle_outline_68dp, icon(R.id.btn_pause_play_player));
        assertEquals(View.GONE, v(R.id.progressBarPlayer).getVisibility());
        assertEquals("01:35", ((TextView) v(R.id.txt_current_time)).getText().toString());
        assertEquals("03:20", ((TextView) v(R.id.txt_total_time)).getText().toString());
        SeekBar seek = v(R.id.seekbar_player);
        assertEquals(95000, seek.getProgress());
        // Releasing the bar at 30000 ms sends seekTo in whole seconds, 30000 / 1000 = 30.
        seek.setProgress(30000);
        service.get().onStopTrackingTouch(seek);
        assertEquals("javascript:seekTo(30)", url());

        // A second list reuses the page already loaded: only a new loadVideo goes out, for c at
        // position 2.
        play(2);
        assertSame(page, shadowOf(web).getLastLoadDataWithBaseURL());
        assertEquals(load("c"), url());
    }

    @Test
    public void controlsPlayPauseSkipAndMoveOnWhenAVideoEnds() {
        play(0);
        // Before any state arrives the button plays; after state 1 it pauses, so it follows the
        // state the page reports.
        click(R.id.btn_pause_play_player);
        assertEquals("javascript:playVideo();", url());
        state(1);
        click(R.id.btn_pause_play_player);
        assertEquals("javascript:pauseVideo();", url());
        click(R.id.btn_next_player);
        assertEquals(load("b"), url());
        click(R.id.btn_prev_player);
        assertEquals(load("a"), url());
        // State 0 makes the player advance on its own, from a to b, and stores b as current.
        state(0);
        assertEquals(load("b"), url());
        assertEquals("b", prefs.getCurrentVideoId());
        // An error report toasts and also advances, here from b to c.
        js.onPlayerError("150");
        ShadowLooper.idleMainLooper();
        assertEquals("Video error. Player will auto play next video!", ShadowToast.getTextOfLatestToast());
        assertEquals(load("c"), url());
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffle() {
        // Starting on c, the last video, with repeat none, next has nothing to load, so the last
        // URL stays the playVideo the first click sent.
        play(2);
        click(R.id.btn_pause_play_player);
        click(R.id.btn_next_player);
        assertEquals("repeat none: nothing after the last", "javascript:playVideo();", url());
        // Each repeat click steps none, one, all, then back to none; repeat one reloads c and
        // repeat all wraps both ways.
        click(R.id.btn_repeat);
        click(R.id.btn_next_player);
        assertEquals("repeat one", load("c"), url());
        click(R.id.btn_repeat);
        assertEquals(R.drawable.ic_repeat_all_28dp, icon(R.id.btn_repeat));
        click(R.id.btn_next_player);
        assertEquals("repeat all: first after the last", load("a"), url());
        click(R.id.btn_prev_player);
        assertEquals("repeat all: last before the first", load("c"), url());
        // Next wraps from c to a before repeat returns to none, so prev then starts at the first
        // video and finds nothing before it.
        click(R.id.btn_next_player);
        click(R.id.btn_repeat);
        assertEquals(0, prefs.getRepeatMode());
        click(R.id.btn_pause_play_player);
        click(R.id.btn_prev_player);
        assertEquals("repeat none: nothing before the first", "javascript:playVideo();", url());
        // With shuffle on, prev may load any video of the list, so only the command's form is
        // checked.
        click(R.id.btn_shuffle);
        assertEquals(R.drawable.ic_shuffle_enable_28dp, icon(R.id.btn_shuffle));
        click(R.id.btn_prev_player);
        String shuffled = url();
        assertTrue("shuffle picks any video", shuffled.startsWith("javascript:loadVideo("));
        // Under repeat all, an empty list must leave the last command as it was.
        prefs.setRepeatMode(2);
        send(in("ACTION_ITEM_LISTVIEW_CLICKED").putParcelableArrayListExtra("videoLists", new ArrayList<VideoObject>()));
        assertEquals("repeat all: an empty list plays nothing", shuffled, url());
    }

    @Test
    public void notificationActionsReachThePlayerAndStoppingCancelsIt() throws Exception {
        // Playing from b puts its title Tb on the notification; by their effects its four actions
        // are previous, play, next and stop.
        play(1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tb", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(4, notification.actions.length);
        String[] expected = {load("a"), "javascript:playVideo();", load("b")};
        // The actions run in turn: previous moves from b to a, play sends playVideo, and next goes
        // from a back to b.
        for (int i = 0; i < 3; i++) {
            notification.actions[i].actionIntent.send();
            ShadowLooper.idleMainLooper();
            assertEquals(expected[i], url());
        }
        // The fourth action ends playback and leaves no notification behind.
        notification.actions[3].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void droppingThePlayerOnTheCloseTargetClosesPlayback() throws Exception {
        // ServiceFloating's window, added after the player's, is the close target the player is
        // dropped on.
        Robolectric.buildService(ServiceFloating.class).create();
        View target = windows().get(1);
        prefs.setAppOpened(true);
        play(0);
        // Pressing shows the target unselected; the move to y 1000 brings the finger over it and
        // selects it.
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, target.getVisibility());
        assertFalse(target.isSelected());
        touch(MotionEvent.ACTION_MOVE);
        assertTrue(target.isSelected());
        // The pause puts wall-clock time between press and release, so the release ends the drag
        // and is not taken as a tap, as the last assertion checks.
        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP);
        assertEquals(View.GONE, target.getVisibility());
        assertEquals(View.GONE, root.getVisibility());
        // Dropping on the target hides both windows and clears the current video id.
        assertEquals("", prefs.getCurrentVideoId());
        assertNull("a drag is no tap", latest("FULL_SCREEN"));
    }

    @Test
    public void aTapWithTheAppClosedOpensItAndBackFinishesItWhilePlaybackGoesOn() {
        // Destroying the activity after play leaves the player running with the app closed.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        play(0);
        first.destroy();
        tap();
        // A tap with no activity open starts MainActivity, and the test builds it from that very
        // intent.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Back finishes the opened activity, yet the player stays visible and a stays current.
        opened.onBackPressed();
        assertTrue(opened.isFinishing());
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals("a", prefs.getCurrentVideoId());
    }

    @Test
    public void theOpenAppTurnsTheScreenForFullScreenAndBackTurnsItBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        play(0);
        // With the activity open, a tap asks it for landscape instead of starting anything.
        tap();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Robolectric does not rotate by itself, so the test switches qualifiers and hands the new
        // configuration to the service, which then shows the bottom controls.
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(View.VISIBLE, v(R.id.layout_bottom_player).getVisibility());
        // Back returns player mode to 0, sends FULL_SCREEN with full false and lets the
        // orientation go unspecified again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getPlayerMode());
        assertFalse(full());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "land")
    public void tapGoesFullScreenAndButtonsLeaveIt() {
        prefs.setAppOpened(true);
        play(0);
        Robolectric.buildActivity(BaseMainActivity.class).create();
        // Each round enters full screen by tap and leaves by one of the three buttons; the bottom
        // controls show at first and are hidden after 5 s of looper time.
        for (int button : new int[]{R.id.btn_back_player, R.id.btn_full_player, R.id.btn_close_player}) {
            tap();
            assertTrue(full());
            assertEquals(1, prefs.getPlayerMode());
            assertEquals(View.VISIBLE, v(R.id.layout_bottom_player).getVisibility());
            ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
            assertEquals(View.GONE, v(R.id.layout_bottom_player).getVisibility());
            click(button);
            assertFalse(full());
            assertEquals(0, prefs.getPlayerMode());
        }
        // Only the close button, used last, also hides the player window.
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void sleepTimerCountsDownUntilEndedAndClosesTheApp() {
        // 5000 ms minus the 2000 ms the looper then runs leaves 3000 in the latest TIMER_SENDER
        // broadcast.
        putInt("sleep_timer_millis", 5000);
        broadcast("INTENT_SLEEP_TIMER_START");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3000, latest("TIMER_SENDER").getIntExtra("timer", 0));
        // The end broadcast stops the countdown, so 5000 ms later the last value sent is still
        // 3000.
        broadcast("INTENT_SLEEP_TIMER_END");
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(3000, latest("TIMER_SENDER").getIntExtra("timer", 0));
        broadcast("INTENT_SLEEP_TIMER_START");
        // Closing the app stops the service, and the countdown restarted just before must end with
        // it, so no broadcast is added over the next 3000 ms.
        broadcast("INTENT_SLEEP_TIMER_CLOSE_APP");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        int sent = shadowOf(app).getBroadcastIntents().size();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("the countdown ends with the service", sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void screenOffPausesAndShowsTheLockDialogOnceUntilDisabled() {
        play(0);
        state(1);
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // The first screen-off pauses playback and shows the lock dialog; the second, while it
            // is shown, adds none.
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            assertEquals("javascript:pauseVideo();", url());
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            // The positive button lets the dialog come back on the next screen-off, while the
            // negative one stops it, giving two dialogs in all.
            press(button);
        }
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("one dialog at a time, none after Don't show again", 2, ShadowDialog.getShownDialogs().size());
        // State 2 turns the notification's second action into Play.
        state(2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("the notification follows the pause", "Play", shadowOf(manager).getAllNotifications().get(0).actions[1].title.toString());
    }

    private void fullScreen() {
        // Player mode 1 is full screen, as the tap and the size-change broadcast should leave it.
        tap();
        broadcast("INTENT_PLAYER_SIZE_CHANGED");
        assertEquals(1, prefs.getPlayerMode());
    }

    private void key(String reason) {
        // Home and recent-apps presses reach the service as ACTION_CLOSE_SYSTEM_DIALOGS with a
        // "reason" extra.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
    }

    @Test
    public void homeKeyLeavesFullScreenAndStopsPlaybackUnderSettingZero() {
        prefs.setAppOpened(true);
        play(0);
        // With hardware_key_action 1, home only leaves full screen and the player stays visible.
        putInt("hardware_key_action", 1);
        fullScreen();
        key("homekey");
        assertEquals(0, prefs.getPlayerMode());
        assertEquals(View.VISIBLE, root.getVisibility());

        // With 0, recent apps changes nothing, while home leaves full screen, hides the player and
        // clears the current id.
        putInt("hardware_key_action", 0);
        fullScreen();
        key("recentapps");
        assertEquals(1, prefs.getPlayerMode());
        assertEquals("a", prefs.getCurrentVideoId());
        key("homekey");
        assertEquals(0, prefs.getPlayerMode());
        assertEquals(View.GONE, root.getVisibility());
        assertEquals("", prefs.getCurrentVideoId());
    }

    @Test
    public void otherBroadcastsAndDestroy() {
        play(0);
        js.onCurrentTimeChanged(1, 200);
        state(1);
        // The toast joins the two extras with a space.
        send(in("ACTION_SHOW_MESSAGE").putExtra("show", "Song").putExtra("name", "Artist"));
        assertEquals("Song Artist", ShadowToast.getTextOfLatestToast());
        broadcast("ACTION_MEDIA_WAITING_FOR_LOADING");
        assertEquals(View.VISIBLE, v(R.id.progressBarPlayer).getVisibility());
        // The extra is a percentage of the 200 s total set above: 25% of 200000 ms gives 50000 as
        // secondary progress.
        send(in("ACTION_MEDIA_BUFFERING_UPDATED").putExtra("percen", 25));
        assertEquals(50000, ((SeekBar) v(R.id.seekbar_player)).getSecondaryProgress());
        // The position indexes the list already playing, so 2 loads c.
        send(in("ACTION_PLAY_THIS_POSITION").putExtra("videoPosition", 2));
        assertEquals(load("c"), url());

        // Destroying the service removes its window and stops ServiceFloating as well.
        service.destroy();
        assertFalse(windows().contains(root));
        assertEquals(ServiceFloating.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
