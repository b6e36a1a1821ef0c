/*
 * Reads, creates and updates rows of the playlist table, each holding a name, a video count and a
 * thumbnail address. The count and thumbnail are stored values that callers keep current through
 * update; nothing here derives them from the playlist's items.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenletra.watching.model.MyPlayListObject;

import java.util.ArrayList;

/**
 * The saved playlists: name, number of videos and thumbnail.
 */
public class PlaylistStore {
    private final AppDatabase database;

    public PlaylistStore(Context context) {
        database = AppDatabase.get(context);
    }

    public ArrayList<MyPlayListObject> getAll() {
        ArrayList<MyPlayListObject> playlists = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT id, name, count, thumbnail FROM playlist ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                MyPlayListObject playlist = new MyPlayListObject();
                playlist.setId(cursor.getLong(0));
                playlist.setName(cursor.getString(1));
                playlist.setCount(cursor.getInt(2));
                playlist.setThumbnail(cursor.getString(3));
                playlists.add(playlist);
            }
        } finally {
            // Closed in finally so that a failing read does not leave the cursor open.
            cursor.close();
        }
        return playlists;
    }

    /** Stores a new empty playlist and returns it with its id. */
    public MyPlayListObject insert(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // A new playlist starts with no videos and an empty thumbnail, which the image loader
        // shows as the placeholder.
        values.put("count", 0);
        values.put("thumbnail", "");
        MyPlayListObject playlist = new MyPlayListObject();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        playlist.setId(database.getWritableDatabase().insert("playlist", null, values));
        playlist.setName(name);
        playlist.setThumbnail("");
        return playlist;
    }

    public void update(MyPlayListObject playlist) {
        ContentValues values = new ContentValues();
        values.put("name", playlist.getName());
        values.put("count", playlist.getCount());
        values.put("thumbnail", playlist.getThumbnail());
        // Matches by id; a playlist whose id is not in the table updates nothing.
        database.getWritableDatabase().update("playlist", values, "id = ?",
                new String[]{String.valueOf(playlist.getId())});
    }
}
