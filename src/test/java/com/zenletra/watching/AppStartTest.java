/*
 * Robolectric tests that start MainActivity and check its tabs and pager, the overlay permission
 * request and service starts, the ads and loading dialog, and the back button. They read what the
 * activity did through shadows of the activity and the application: started activities and
 * services, sent broadcasts and the latest dialog. names reduces intents to short strings so that
 * whole sequences can be compared in order; prefs and app come from AppTestSupport.
 */
package com.zenletra.watching;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppTestSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity with the video-data stand-in running, its tabs and a genre search. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    @Test
    public void startsWithFiveTabsAndSearchesAGenre() throws Exception {
        // setup takes the activity through creation to visible, so the pager and its pages exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            tabs.append(menu.getItem(i).getTitle()).append(' ');
        }
        // The tab titles are only printed; the assertions rest on the pager's page count.
        System.out.println("MainActivity started with tabs: " + tabs);
        assertEquals(5, pager.getAdapter().getCount());

        final RecyclerView genres = (RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView);
        // Measuring and laying out the list creates its view holders, which
        // findViewHolderForAdapterPosition needs.
        genres.measure(0, 0);
        genres.layout(0, 0, 1000, 2000);
        genres.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a genre switches straight to the search page, index 1.
        assertEquals(1, pager.getCurrentItem());
        final RecyclerView results = (RecyclerView) pager.getChildAt(1).findViewById(R.id.recyclerView);
        // Results arrive after the tap returns, so the count is awaited before asserting.
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        System.out.println("Search tab shows " + results.getAdapter().getItemCount() + " results for the first genre");
        assertTrue(results.getAdapter().getItemCount() > 0);
    }

    private ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Broadcast actions or started services' classes, each without its prefix. */
    private static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent i : intents) {
            // The greedy pattern removes everything up to the last dot:
            // action.mwave.ACTION_ITEM_LISTVIEW_CLICKED becomes ACTION_ITEM_LISTVIEW_CLICKED, and
            // a service class becomes its simple name.
            names.add((i.getAction() != null ? i.getAction() : i.getComponent().getClassName()).replaceAll(".*\\.", ""));
        }
        return names;
    }

    private List<String> started() {
        return names(shadowOf(app).getAllStartedServices());
    }

    private List<String> sent() {
        return names(shadowOf(app).getBroadcastIntents());
    }

    @Test
    public void asksForOverlayPermissionThenStartsBothServices() throws Exception {
        // With overlays refused, no service may start until permission is granted.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(1234, request.requestCode);
        assertEquals(0, started().size());
        // A cancelled result makes the activity ask again with the same request code.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1234, shadow.getNextStartedActivityForResult().requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // With overlays now allowed, the result starts the floating service and then the player
        // service.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> started().size() == 2);
        assertEquals(Arrays.asList("ServiceFloating", "PlayerService"), started());
    }

    @Test
    public void withAPlayerShowingTheAppStartsWithoutBannerOrInterstitialAds() {
        // A showing player suppresses both the banner layout and any dialog at start.
        prefs.setPlayerShowing(true);
        MainActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ads_facebook).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void navigationItemsAndPagesFollowEachOther() {
        MainActivity activity = start().get();
        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.navigation);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        int[] items = {R.id.nav_genre, R.id.nav_search, R.id.nav_playlist, R.id.nav_history, R.id.nav_related};
        // Pages are visited out of order, so each step changes the page, in both directions of the
        // link.
        for (int page : new int[]{3, 1, 4, 0, 2}) {
            navigation.setSelectedItemId(items[page]);
            assertEquals(page, pager.getCurrentItem());
        }
        for (int page : new int[]{4, 1, 3, 0, 2}) {
            pager.setCurrentItem(page);
            assertTrue(navigation.getMenu().findItem(items[page]).isChecked());
        }
    }

    @Test
    public void resumeStartsPlayerServiceOnlyWhenItIsNotRunning() throws Exception {
        ActivityController<MainActivity> controller = start();
        // A fresh start leads to three service starts: the floating service and the player service
        // twice.
        waitFor(() -> started().size() == 3);
        prefs.setPlayerShowing(true);
        // With the player showing, resuming starts nothing more; with it hidden, the player
        // service starts once again.
        controller.pause().resume();
        assertEquals(3, started().size());
        prefs.setPlayerShowing(false);
        controller.pause().resume();
        assertEquals(Arrays.asList("ServiceFloating", "PlayerService", "PlayerService", "PlayerService"), started());
    }

    @Test
    public void backOffersTheExitDialog() {
        MainActivity activity = start().get();
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The negative button opens the store page with ACTION_VIEW and leaves the activity
        // running; the positive one finishes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenletra.watching", store.getDataString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFollowsTheFullScreenAndPlayerState() {
        MainActivity activity = start().get();
        // Player mode 1 makes back send a broadcast whose showFloat extra is 1.
        prefs.setPlayerMode(1);
        activity.onBackPressed();
        assertEquals(1, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("showFloat", 0));

        prefs.setPlayerMode(0);
        prefs.setPlayerShowing(true);
        activity.onBackPressed();
        // The list holds the broadcasts of both presses; neither press finishes the activity.
        assertEquals(Arrays.asList("INTENT_FLOAT_SHOW", "ACTION_NOTIFICATION_CLOSE"), sent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void adsShowUntilATrackPlaysAndOnceOnBackToPlayer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The loading dialog shows from create and is dismissed once the activity is visible and
        // the main looper has run.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());
        View ads = controller.get().findViewById(R.id.layout_ads_facebook);
        assertEquals(View.VISIBLE, ads.getVisibility());

        // A playing broadcast with no current video id leaves the ads up; once an id is stored,
        // the same broadcast hides them.
        broadcast("INTENT_CURRENT_TRACK_PLAYING");
        assertEquals(View.VISIBLE, ads.getVisibility());
        prefs.setCurrentVideoId("x");
        broadcast("INTENT_CURRENT_TRACK_PLAYING");
        assertEquals(View.GONE, ads.getVisibility());

        broadcast("INTENT_SHOW_ADS_BACK_PLAYER");
        broadcast("INTENT_SHOW_ADS_BACK_PLAYER");
        // Broadcasts the test sends are recorded too. The first back-to-player broadcast also
        // brings a hide-floating and a show-floating broadcast; the second brings nothing more, so
        // the ad shows once.
        assertEquals(Arrays.asList("INTENT_CURRENT_TRACK_PLAYING", "INTENT_CURRENT_TRACK_PLAYING",
                "INTENT_SHOW_ADS_BACK_PLAYER", "INTENT_HIDE_FLOATING_FOR_SHOW_ADS",
                "INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE", "INTENT_SHOW_ADS_BACK_PLAYER"), sent());
        assertFalse(loading.isShowing());
    }
}
