/*
 * Lists the saved playlists from PlaylistStore and opens one in a child PlaylistVideoFragment
 * stacked over the list. Reading runs on a BackgroundTask, whose result replaces the adapter's
 * list and toggles the empty message. A refresh broadcast, registered in onCreateView and
 * unregistered in onDestroy, reruns the same load. The host activity is expected to call
 * onBackPressed so that an open playlist closes before the host's own back handling.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletra.watching.R;
import com.zenletra.watching.model.MyPlayListObject;

import java.util.ArrayList;

/**
 * The saved playlists; tapping one opens its videos above the list.
 */
public class PlaylistFragment extends Fragment {
    private Activity activity;
    private PlaylistStore store;
    private PlaylistAdapter adapter;
    private TextView emptyText;
    /**
     * Only the latest load is kept: loadPlaylists cancels the previous task before starting
     * another.
     */
    private BackgroundTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        // Kept as a field because the adapter's rows and onDestroy use it after creation, the
        // latter to unregister the receiver.
        activity = getActivity();
        store = new PlaylistStore(activity);
        adapter = new PlaylistAdapter();
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        emptyText.setText("No playlist. Long press a video to add it to a new one.");
        // The first load; later ones come from the refresh broadcast.
        loadPlaylists();
        // Registered on the activity, so it must be unregistered on that same activity, which
        // onDestroy does.
        activity.registerReceiver(refreshReceiver, new IntentFilter("action.mwave.ACTION_REFRESH_MYPLAYLIST"));
        return view;
    }

    /**
     * Closes an open playlist and returns false; returns true when none is open, so the caller
     * goes on with its own back handling.
     */
    public boolean onBackPressed() {
        // isAdded is checked first, since the child fragment manager needs an attached fragment.
        if (isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return false;
        }
        return true;
    }

    private void openPlaylist(MyPlayListObject playlist) {
        PlaylistVideoFragment fragment = new PlaylistVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable("playlist", playlist);
        fragment.setArguments(args);
        // add, not replace, keeps the list beneath; addToBackStack lets onBackPressed pop the
        // transaction, which removes the child again.
        getChildFragmentManager().beginTransaction()
                .add(R.id.layout_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void loadPlaylists() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundTask(activity) {
            // Filled on the worker in doInBackground and read in onPostExecute.
            ArrayList<MyPlayListObject> playlists;

            @Override
            protected void doInBackground() {
                playlists = store.getAll();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The adapter takes the new list itself rather than a copy.
                adapter.playlists = playlists;
                adapter.notifyDataSetChanged();
                // An empty store shows the hint text in place of the list.
                emptyText.setVisibility(playlists.size() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        loadTask.start();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPlaylists();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(refreshReceiver);
    }

    /** Playlist rows: thumbnail, name and number of videos. */
    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<MyPlayListObject> playlists = new ArrayList<>();

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false)) {
            };
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a holder reused for another row opens
                    // that row's playlist.
                    openPlaylist(playlists.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyPlayListObject playlist = playlists.get(position);
            ((TextView) holder.itemView.findViewById(R.id.txt_name)).setText(playlist.getName());
            ((TextView) holder.itemView.findViewById(R.id.txt_author)).setText(playlist.getCount() + " videos");
            // Shares VideoListAdapter's image loading, so the empty thumbnail a new playlist has
            // shows the placeholder.
            VideoListAdapter.loadImage(activity, playlist.getThumbnail(),
                    (ImageView) holder.itemView.findViewById(R.id.imageCover));
        }
    }
}
