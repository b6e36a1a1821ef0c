/*
 * Opens one SQLite file and creates three tables on the first open. playlist_item points to its
 * playlist through playlist_id, and history is keyed by video_id, so each video has at most one
 * history row. Stores get the shared helper through get(). readVideos turns any query that puts
 * its columns in the five-column order into VideoObjects.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

/**
 * The app's one database: saved playlists, their videos and the play history.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;
    private final Context appContext;

    /** One helper for the application, so that its threads share one connection. */
    static synchronized AppDatabase get(Context context) {
        // Keying on the application context stops the static field from holding an Activity. If
        // the application context is a different object, a new helper replaces the old one.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppDatabase(appContext);
        }
        return instance;
    }

    private AppDatabase(Context appContext) {
        // This is version 1. onCreate runs only when the file does not exist yet, so changes to
        // the CREATE statements do not reach databases that are already installed.
        super(appContext, "watching.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlist (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " count INTEGER NOT NULL DEFAULT 0, thumbnail TEXT)");
        db.execSQL("CREATE TABLE playlist_item (id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER NOT NULL,"
                + " video_id TEXT, title TEXT, author TEXT, image_url TEXT)");
        // The primary key on video_id keeps at most one history row per video.
        db.execSQL("CREATE TABLE history (video_id TEXT PRIMARY KEY, title TEXT, author TEXT, image_url TEXT,"
                + " history_index INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Reads video rows whose first five columns are id, title, author, image url, history index. */
    static ArrayList<VideoObject> readVideos(Cursor cursor) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        try {
            // The cursor starts before the first row, so an empty result gives an empty list.
            while (cursor.moveToNext()) {
                VideoObject video = new VideoObject();
                video.setId(cursor.getString(0));
                video.setTitle(cursor.getString(1));
                video.setAuthor(cursor.getString(2));
                video.setImageUrl(cursor.getString(3));
                // The fifth column is read as an int whatever the query selects in that place.
                video.setHistoryIndex(cursor.getInt(4));
                videos.add(video);
            }
        } finally {
            // The cursor is closed here even if a getter throws, so callers must not use it
            // afterwards.
            cursor.close();
        }
        return videos;
    }
}
