/*
 * Shows the videos of one playlist, passed in as the "playlist" parcelable argument, and lets the
 * user play them or clear the playlist. onCreateView builds the stores and the loader, then reads
 * the playlist and wires the views. It then starts the background load and registers the broadcast
 * receiver, in that order because initViews needs the playlist name and loadVideos needs the
 * progress bar and the adapter. Confirming clear-all deletes the items, resets the playlist record
 * and broadcasts a refresh action that this fragment's own receiver also handles, which reloads
 * the list. The receiver stays registered with the hosting activity until onDestroy.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.watching.R;
import com.zenletra.watching.model.MyPlayListObject;
import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

public class PlaylistVideoFragment extends Fragment {
    private Activity activity;
    private RecyclerView list;
    private ArrayList<VideoObject> videos;
    private PlaylistVideoAdapter adapter;
    private PlaylistVideoLoader loader;
    private PlaylistItemStore videoStore;
    private PlaylistStore playlistStore;
    /**
     * Starts as an empty playlist object, so getName and getId have an object to call when the
     * fragment gets no arguments.
     */
    private MyPlayListObject playlist = new MyPlayListObject();
    private ImageView clearAllButton;
    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView titleText;

    public PlaylistVideoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_byplaylist_fragment, container, false);
        this.activity = getActivity();
        loader = new PlaylistVideoLoader(activity);
        playlistStore = new PlaylistStore(activity);
        videoStore = new PlaylistItemStore(activity);
        //Playlist
        Bundle args = getArguments();
        if (args != null) {
            playlist = args.getParcelable("playlist");
        }
        initViews(view);
        loadVideos();
        registerReceivers();
        return view;
    }

    private void initViews(View view) {
        list = (RecyclerView)view.findViewById(R.id.recyclerView);
        list.setHasFixedSize(true);
        // Nested scrolling is turned off so this list does not hand its scrolling to an enclosing
        // scrolling parent.
        list.setNestedScrollingEnabled(false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        adapter = new PlaylistVideoAdapter(activity);
        list.setAdapter(adapter);
        adapter.setItemClickListener(new PlaylistVideoAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Playback is given the adapter's full current item list plus the tapped position,
                // not just the tapped video.
                PlaybackUtils.playVideos(activity, adapter.getItems(), position);
            }
        });
        titleText = (TextView)view.findViewById(R.id.txt_name);
        titleText.setText(playlist.getName());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView)view.findViewById(R.id.txt_empty);
        emptyText.setText("No Video");
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment's back stack entry instead of finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
        //actions
        clearAllButton = (ImageView)view.findViewById(R.id.btn_clear_all);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearAll();
            }
        });
    }

    private void confirmClearAll(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
        builder.setMessage("Do you want delete all video in Playlist?")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The items are deleted first, then the playlist record is saved with a
                        // zero count and an empty thumbnail to match its emptied contents, and
                        // only after both does the refresh broadcast go out.
                        videoStore.deleteAll(playlist.getId());
                        //Update playlist
                        playlist.setCount(0);
                        playlist.setThumbnail("");
                        playlistStore.update(playlist);
                        //refresh playlists
                        Intent intent = new Intent("action.mwave.ACTION_REFRESH_MYPLAYLIST");
                        // This fragment's refreshReceiver also handles this action, so loadVideos
                        // runs again and the list reflects the deletion.
                        activity.sendBroadcast(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        // The window type comes from PlaybackUtils and is set before show, when the dialog's
        // window is added.
        alert.getWindow().setType(PlaybackUtils.windowType());
        alert.show();
    }

    /**
     * Holds the latest load; loadVideos cancels any earlier task before replacing it.
     */
    BackgroundTask loadTask;
    private void loadVideos() {
        if(loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        videos = new ArrayList<>();
        // The progress bar stays up until onPostExecute hides it, and the adapter keeps its old
        // rows until the new list arrives.
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> playlistVideos = new ArrayList<>();
            @Override
            protected void doInBackground() {
                // doInBackground only fills the task's own list; the shared videos field and the
                // views are changed in onPostExecute.
                playlistVideos = loader.loadVideos(playlist.getId());
            }
            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                videos = playlistVideos;
                progressBar.setVisibility(View.GONE);
                adapter.setItems(videos);
                // Exactly one of the empty text and the clear-all button ends up visible: with 0
                // videos the empty text shows and clear-all is hidden, so an empty playlist is not
                // offered for clearing; with 3 videos it is the reverse.
                if(videos.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                    clearAllButton.setVisibility(View.VISIBLE);
                }else {
                    emptyText.setVisibility(View.VISIBLE);
                    clearAllButton.setVisibility(View.GONE);
                }
            }
        };
        loadTask.start();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The refresh action reloads the playlist from storage, while the current-track action
            // only rebinds the existing rows without reloading.
            if("action.mwave.ACTION_REFRESH_MYPLAYLIST".equals(action)) {
                loadVideos();
            }else if ("action.mwave.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.mwave.ACTION_REFRESH_MYPLAYLIST");
        intentFilter.addAction("action.mwave.INTENT_CURRENT_TRACK_PLAYING");
        // The receiver is registered on the activity, not the fragment, so it stays active until
        // onDestroy unregisters it.
        activity.registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch logs it and lets destruction continue.
        try {
            activity.unregisterReceiver(refreshReceiver);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
