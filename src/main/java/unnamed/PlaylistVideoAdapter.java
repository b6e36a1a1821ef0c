/*
 * Shows a saved playlist's videos with VideoListAdapter's rows, clicks and long press, unchanged.
 */
package unnamed;

import android.content.Context;

/**
 * The videos of a saved playlist, in rows like every other video list.
 */
public class PlaylistVideoAdapter extends VideoListAdapter {
    public PlaylistVideoAdapter(Context context) {
        super(context);
    }
}
