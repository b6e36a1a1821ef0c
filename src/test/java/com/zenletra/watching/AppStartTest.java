package com.zenletra.watching;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppTestSupport.startVideoData;
import static unnamed.AppTestSupport.waitFor;

/** The start: MainActivity with the video-data stand-in running, its tabs and a genre search. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = startVideoData(RuntimeEnvironment.getApplication());
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startsWithFiveTabsAndSearchesAGenre() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            tabs.append(menu.getItem(i).getTitle()).append(' ');
        }
        System.out.println("MainActivity started with tabs: " + tabs);
        assertEquals(5, pager.getAdapter().getCount());

        final RecyclerView genres = (RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView);
        genres.measure(0, 0);
        genres.layout(0, 0, 1000, 2000);
        genres.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, pager.getCurrentItem());
        final RecyclerView results = (RecyclerView) pager.getChildAt(1).findViewById(R.id.recyclerView);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        System.out.println("Search tab shows " + results.getAdapter().getItemCount() + " results for the first genre");
        assertTrue(results.getAdapter().getItemCount() > 0);
    }
}
