/*
 * Static helpers for playback and screen geometry: playVideos hands a list and a start position to
 * the player as a broadcast, openUrl opens an address from any context, windowType and
 * getStatusBarHeight size overlay windows, and getPlayerHeight gives a 16:9 height. Only init
 * touches the static context; the other methods work on the context they are given.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

/**
 * Static helpers shared by the screens and the player service.
 */
public class PlaybackUtils {

    private static Context appContext;

    /**
     * Remembers the application context, never the activity, so nothing leaks.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Asks PlayerService to play the list from the given position. A list still loading a page
     * ends in the null loading row, which is left out; it is last, so the positions stay.
     */
    public static void playVideos(Context context, ArrayList<VideoObject> videos, int position) {
        // The copy keeps the caller's list, and its loading row, untouched.
        ArrayList<VideoObject> playable = new ArrayList<>(videos);
        // remove(Object) drops only the first null; with none, the copy is sent as it is.
        playable.remove(null);
        Intent intent = new Intent("action.mwave.ACTION_ITEM_LISTVIEW_CLICKED");
        intent.putParcelableArrayListExtra("videoLists", playable);
        intent.putExtra("videoPosition", position);
        context.sendBroadcast(intent);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Outside an activity a new task is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The overlay window type: TYPE_PHONE before Android O, TYPE_APPLICATION_OVERLAY from O on.
     */
    @SuppressWarnings("deprecation")
    public static int windowType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /**
     * The framework's status bar height in pixels, or 0 if the dimen is missing.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimen, which leads to the 0 result
        // below.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Height of a 16:9 player of the given width.
     */
    public static int getPlayerHeight(int width) {
        // Integer arithmetic truncates: a width of 1080 gives 9720 / 16 = 607.
        return width * 9 / 16;
    }
}
