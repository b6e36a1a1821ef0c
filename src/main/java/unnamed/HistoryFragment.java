/*
 * Loads the history on a worker thread through a BackgroundTask and shows it in a list. The empty
 * text appears when the list has no entries. The list reloads whenever the refresh broadcast
 * arrives, and tapping a row plays the whole list starting at that row.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

/**
 * Every played video, the latest play first.
 */
public class HistoryFragment extends Fragment {
    private Activity activity;
    private PlaylistVideoLoader loader;
    private VideoListAdapter adapter;
    private TextView emptyText;
    /**
     * The latest load is kept here so that the next load can cancel it.
     */
    private BackgroundTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        activity = getActivity();
        loader = new PlaylistVideoLoader(activity);
        adapter = new VideoListAdapter(activity);
        adapter.setItemClickListener(new VideoListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The whole list and the position are passed, so playback can go on past the
                // tapped video.
                PlaybackUtils.playVideos(activity, adapter.getItems(), position);
            }
        });
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        emptyText.setText("No history");
        loadHistory();
        // The receiver is registered on the activity, not the fragment, so it must be removed from
        // the activity in onDestroy.
        activity.registerReceiver(refreshReceiver, new IntentFilter("action.mwave.ACTION_REFRESH_HISTORY"));
        return view;
    }

    private void loadHistory() {
        // Cancelling the older load stops a slower, stale result from overwriting the newer one
        // when it finishes later.
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundTask(activity) {
            // The worker thread writes this field, and onPostExecute reads it after the Handler
            // post, so the main thread sees the loaded list.
            ArrayList<VideoObject> videos;

            @Override
            protected void doInBackground() {
                videos = loader.loadHistory();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                adapter.setItems(videos);
                // An empty result shows "No history" over the list.
                emptyText.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        loadTask.start();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHistory();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed from the same activity it was registered on.
        activity.unregisterReceiver(refreshReceiver);
    }
}
