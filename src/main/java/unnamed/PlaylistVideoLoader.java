/*
 * Reads a playlist's videos from playlist_item and keeps the history table, one row per video id.
 * A caller records a play by checking contains, then calling insert for a new video or update for
 * a known one. update rewrites the video's details and history index, so loadHistory lists it
 * again in the place that index gives.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

/**
 * Reads the videos of a saved playlist, and keeps the play history: one row per video, stamped
 * with the history index of its last play.
 */
public class PlaylistVideoLoader {
    private final AppDatabase database;

    public PlaylistVideoLoader(Context context) {
        database = AppDatabase.get(context);
    }

    /** The playlist's videos in the order they were added. */
    public ArrayList<VideoObject> loadVideos(long playlistId) {
        // The constant 0 gives this query the same five columns as the history query, so
        // AppDatabase.readVideos reads both alike.
        return AppDatabase.readVideos(database.getReadableDatabase().rawQuery(
                "SELECT video_id, title, author, image_url, 0 FROM playlist_item WHERE playlist_id = ? ORDER BY id",
                new String[]{String.valueOf(playlistId)}));
    }

    /** Every played video, newest history index first. */
    public ArrayList<VideoObject> loadHistory() {
        return AppDatabase.readVideos(database.getReadableDatabase().rawQuery(
                "SELECT video_id, title, author, image_url, history_index FROM history ORDER BY history_index DESC",
                null));
    }

    public boolean contains(String videoId) {
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT 1 FROM history WHERE video_id = ?", new String[]{videoId});
        try {
            // True when at least one history row has this id; the cursor is closed either way.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void insert(VideoObject video) {
        ContentValues values = historyValues(video);
        values.put("video_id", video.getVideoId());
        database.getWritableDatabase().insert("history", null, values);
    }

    public void update(VideoObject video) {
        // The video id serves only as the match key; historyValues leaves it out, so it is never
        // rewritten.
        database.getWritableDatabase().update("history", historyValues(video), "video_id = ?",
                new String[]{video.getVideoId()});
    }

    private ContentValues historyValues(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("title", video.getTitle());
        values.put("author", video.getAuthor());
        values.put("image_url", video.getImageUrl());
        values.put("history_index", video.getHistoryIndex());
        return values;
    }
}
