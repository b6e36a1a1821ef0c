/*
 * Shows the video whose id is stored in preferences as a cover with title and author, above a
 * paged list of related videos. loadCurrentVideo reads that id and starts two background tasks,
 * one for the related list and one for the video's details; with no id it clears the cover and the
 * list instead. Scrolling near the end of the list fetches the next page through the same
 * repository, and the loadingMore flag keeps paging requests from being started on every scroll
 * event. Each current-track broadcast repeats loadCurrentVideo, so the screen is rebuilt from the
 * stored id every time.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

public class RelatedVideoFragment extends Fragment {
    private Activity activity;
    /**
     * Shared by the related-list, paging and detail loads; its next-page token decides whether
     * loadMore can fetch anything.
     */
    private VideoRepository loader;
    private AppPreferences prefs;
    private ProgressBar progressBar;
    private ImageView coverImage;
    private TextView titleText;
    private TextView authorText;
    private RecyclerView relatedList;
    private VideoListAdapter adapter;
    private ArrayList<VideoObject> videos;
    /**
     * Set when a page request starts or cannot be made, and cleared only when a related or
     * next-page load finishes, so scroll events in between start nothing.
     */
    private boolean loadingMore;
    private int lastVisible;
    private int itemCount;
    /**
     * How many rows from the end of the list the last visible row may be before the next page is
     * requested.
     */
    private int prefetchThreshold = 5;
    private BackgroundTask moreTask;

    public RelatedVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.related_fragment, container, false);

        this.activity = getActivity();
        loader = new VideoRepository(activity);
        prefs = new AppPreferences(activity);


        initViews(view);
        registerPlayReceiver();

        return view;
    }

    private void initViews(View view) {
        //1.Cover
        coverImage = (ImageView)view.findViewById(R.id.imageCover);
        titleText = (TextView) view.findViewById(R.id.txt_name);
        authorText = (TextView) view.findViewById(R.id.txt_author);

        //2.Details
        relatedList = (RecyclerView)view.findViewById(R.id.recyclerView);
        relatedList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        relatedList.setLayoutManager(layoutManager);
        relatedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and the last visible row at position 15, 20 <= 15 + 5
                // holds and the next page is requested; at position 14 it does not. The flag is
                // set before loadMore so scroll events during the request are ignored.
                if (!loadingMore && (itemCount <= (lastVisible + prefetchThreshold))) {
                    loadingMore = true;
                    loadMore();
                }
            }
        });

        adapter = new VideoListAdapter(activity);
        adapter.setItemClickListener(new VideoListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PlaybackUtils.playVideos(activity, adapter.getItems(), position);
            }
        });
        relatedList.setAdapter(adapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Loading starts from here because it needs the list, the adapter and the progress bar to
        // exist already.
        loadCurrentVideo();
    }

    private void loadCurrentVideo(){
        final String videoId = prefs.getCurrentVideoId();
        // The related list is requested before the details, and each load keeps its own task
        // field, so starting one does not cancel the other.
        if(!TextUtils.isEmpty(videoId)) {
            //load related videos first
            loadRelated(videoId);
            //then current video
            if (videoTask != null) {
                videoTask.cancel();
                videoTask = null;
            }
            videoTask = new BackgroundTask(activity) {
                VideoObject video = new VideoObject();
                @Override
                protected void doInBackground() {
                    // The id is set on a fresh object, and the object returned by fillDetails
                    // replaces the local reference that onPostExecute then shows.
                    video.setId(videoId);
                    video = loader.fillDetails(activity, video);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    showVideo(video);
                }
            };
            videoTask.start();
        }else{
            // The loads still running for an earlier video are abandoned, so they can't fill
            // the empty state.
            loadRelated(videoId);
            if (videoTask != null) videoTask.cancel();
            showEmptyState();
        }
    }

    private void showVideo(VideoObject video){
        //1.details
        titleText.setText(video.getTitle());
        // Selected state is what starts a marquee if the layout gives this TextView one.
        titleText.setSelected(true);
        authorText.setText(video.getAuthor());
        //2.thumbnail
        Picasso.with(activity).load(video.getImageUrl())
                .placeholder(R.color.content_bg)
                .error(R.color.content_bg)
                .into(coverImage);

    }

    private void showEmptyState(){
        progressBar.setVisibility(View.GONE);
        relatedList.setVisibility(View.GONE);
        //1.details
        titleText.setText("");
        authorText.setText("");
        //2.thumbnail
        Picasso.with(activity).load("abc.co")
                .placeholder(R.color.content_bg)
                .error(R.color.content_bg)
                .into(coverImage);
        // The adapter gets a new empty list so the rows of the previous video are gone even though
        // the list is already hidden.
        videos = new ArrayList<>();
        adapter.setItems(videos);
    }

    /**
     * Holds the pending detail load; loadCurrentVideo cancels it before starting another one or
     * when the stored id is empty.
     */
    BackgroundTask videoTask;
    private void loadRelated(final String videoId){
        if(moreTask != null) {
            moreTask.cancel();
            moreTask = null;
        }
        // The cancel above runs before this check, which is what lets loadCurrentVideo call this
        // with an empty id just to drop the pending related or next-page load.
        if(TextUtils.isEmpty(videoId)) return;
        //show progress
        relatedList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The list is hidden and videos replaced at once; the fetched page is put in place and
        // loadingMore cleared only in onPostExecute, which also reopens paging for the new video.
        videos = new ArrayList<>();
        moreTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> relatedVideos = new ArrayList<>();
            @Override
            protected void doInBackground() {
                relatedVideos = loader.getRelatedVideos(videoId);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                videos = relatedVideos;
                loadingMore = false;
                relatedList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                adapter.setItems(videos);
            }
        };
        moreTask.start();
    }

    private void loadMore(){
        if(moreTask != null) {
            moreTask.cancel();
            moreTask = null;
        }
        // With no repository or no next-page token there is nothing to fetch; loadingMore is left
        // true so later scroll events stop calling loadMore until a new related load clears it.
        if(loader == null) {
            loadingMore = true;
            return;
        }
        if(loader.getNextPageToken() == null) {
            loadingMore = true;
            return;
        }
        //Null item shows the loading more view
        videos.add(null);
        // The notify is posted rather than made directly because loadMore runs inside onScrolled,
        // and RecyclerView rejects adapter change notifications during a scroll callback. With 20
        // loaded videos the null sits at index 20 and the posted call reports an insertion at 20.
        relatedList.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemInserted(videos.size()-1);
            }
        });
        moreTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> moreVideos = new ArrayList<>();
            @Override
            protected void doInBackground() {
                moreVideos = loader.loadNextPage();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                //Remove null item to stop loading more view
                videos.remove(videos.size()-1);
                adapter.notifyItemRemoved(videos.size());
                adapter.addItems(moreVideos);
            }
        };
        moreTask.start();
    }

    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("action.mwave.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                // Every current-track broadcast restarts both loads from the stored id, replacing
                // the list and resetting its paging.
                loadCurrentVideo();
            }
        }
    };
    private void registerPlayReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.mwave.INTENT_CURRENT_TRACK_PLAYING");
        activity.registerReceiver(playReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerPlayReceiver in onCreateView; the activity holds the receiver until
        // this call.
        activity.unregisterReceiver(playReceiver);
    }
}
