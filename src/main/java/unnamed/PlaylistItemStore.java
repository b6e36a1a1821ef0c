/*
 * Writes and clears the video rows of saved playlists in the playlist_item table, each row tied to
 * its playlist by playlist_id and holding the video's id, title, author and image address.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.zenletra.watching.model.VideoObject;

/**
 * The videos stored in saved playlists.
 */
public class PlaylistItemStore {
    private final AppDatabase database;

    public PlaylistItemStore(Context context) {
        database = AppDatabase.get(context);
    }

    public void insert(long playlistId, VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("video_id", video.getVideoId());
        values.put("title", video.getTitle());
        values.put("author", video.getAuthor());
        values.put("image_url", video.getImageUrl());
        database.getWritableDatabase().insert("playlist_item", null, values);
    }

    /**
     * Removes every video of one playlist; the playlist row itself stays in PlaylistStore's table.
     */
    public void deleteAll(long playlistId) {
        database.getWritableDatabase().delete("playlist_item", "playlist_id = ?",
                new String[]{String.valueOf(playlistId)});
    }
}
