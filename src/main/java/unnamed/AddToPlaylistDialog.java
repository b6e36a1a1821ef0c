/*
 * Builds a chooser from the playlists read at the moment show is called, with "New playlist" added
 * as the last row. Picking a playlist, or naming a new one, leads to addVideo. addVideo stores the
 * item, raises the playlist's stored count, sets its thumbnail, saves it and broadcasts a refresh.
 * All store reads and writes run on the calling thread.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.zenletra.watching.R;
import com.zenletra.watching.model.MyPlayListObject;
import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

/**
 * Lists the saved playlists and "New playlist"; the chosen one gets the video.
 */
public class AddToPlaylistDialog {

    public static void show(final Context context, final VideoObject video) {
        final ArrayList<MyPlayListObject> playlists = new PlaylistStore(context).getAll();
        // The array has one slot more than there are playlists: with 3 playlists it has 4 names,
        // and index 3 is "New playlist".
        String[] names = new String[playlists.size() + 1];
        for (int i = 0; i < playlists.size(); i++) {
            names[i] = playlists.get(i).getName();
        }
        names[playlists.size()] = "New playlist";
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle("Add to playlist")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A click index equal to the playlist count means the last row; with 3
                        // playlists, which = 3 opens askName.
                        if (which < playlists.size()) {
                            addVideo(context, playlists.get(which), video);
                        } else {
                            askName(context, video);
                        }
                    }
                })
                .show();
    }

    private static void askName(final Context context, final VideoObject video) {
        final EditText nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle("New playlist")
                .setView(nameEdit)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means a name made only of spaces counts as empty. The toast is
                        // shown, and the dialog still closes, because AlertDialog buttons dismiss
                        // it by default.
                        String name = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(context, "Please enter a playlist name.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The object returned by insert is the one that gets updated, so its
                            // id and count come from the store.
                            addVideo(context, new PlaylistStore(context).insert(name), video);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void addVideo(Context context, MyPlayListObject playlist, VideoObject video) {
        new PlaylistItemStore(context).insert(playlist.getId(), video);
        // The count is raised from the value in memory and not counted again, so it is only right
        // if that object was up to date when the dialog was built.
        playlist.setCount(playlist.getCount() + 1);
        // The newest added video's image becomes the playlist's thumbnail.
        playlist.setThumbnail(video.getImageUrl());
        new PlaylistStore(context).update(playlist);
        // Sent after the update is saved, so whatever reloads on this broadcast reads the new
        // count and thumbnail.
        context.sendBroadcast(new Intent("action.mwave.ACTION_REFRESH_MYPLAYLIST"));
        Toast.makeText(context, "Added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
    }
}
