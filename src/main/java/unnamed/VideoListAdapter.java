/*
 * Binds a list of videos to rows, with a second view type for null entries so that a fragment can
 * append a loading row while it fetches more. Rows read the current video id from AppPreferences
 * at bind time to set the playing background, pass taps to one ItemClickListener by position, and
 * open AddToPlaylistDialog on a long press. loadImage is shared with the playlist list.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

/**
 * Video rows with thumbnail, title and author; the video playing now is marked. A null item is the
 * "loading more" row. A long press offers to add the video to a saved playlist.
 */
public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_LOADING = 1;

    private final Context context;
    private final AppPreferences prefs;
    /**
     * Shared with the fragment that passed it in; a change made to it shows only after a notify
     * call.
     */
    private ArrayList<VideoObject> items = new ArrayList<>();
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public VideoListAdapter(Context context) {
        this.context = context;
        this.prefs = new AppPreferences(context);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** Keeps the given list itself: the fragments add and remove the loading row on it. */
    public void setItems(ArrayList<VideoObject> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every row, which also refreshes the playing mark.
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<VideoObject> more) {
        // The old size is where the new rows begin: with 20 items and 20 more, rows 20 to 39 are
        // announced as inserted.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public ArrayList<VideoObject> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? TYPE_LOADING : TYPE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_LOADING) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the loading
            // row binds nothing.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
            };
        }
        return new VideoHolder(inflater.inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoObject video = items.get(position);
        // Loading rows have nothing to bind.
        if (video == null) {
            return;
        }
        VideoHolder videoHolder = (VideoHolder) holder;
        videoHolder.titleText.setText(video.getTitle());
        videoHolder.authorText.setText(video.getAuthor());
        loadImage(context, video.getImageUrl(), videoHolder.coverImage);
        // An empty id never marks a row, even when the stored current id is empty too.
        boolean playing = !TextUtils.isEmpty(video.getVideoId())
                && video.getVideoId().equals(prefs.getCurrentVideoId());
        // Both branches set the background, so a recycled row that was marked gets cleared.
        holder.itemView.setBackgroundResource(playing ? R.color.playing_bg : android.R.color.transparent);
    }

    /** Picasso refuses an empty address; no address shows the placeholder. */
    static void loadImage(Context context, String url, ImageView view) {
        Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url)
                .placeholder(R.color.content_bg)
                .into(view);
    }

    class VideoHolder extends RecyclerView.ViewHolder {
        final ImageView coverImage;
        final TextView titleText;
        final TextView authorText;

        VideoHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.imageCover);
            titleText = (TextView) view.findViewById(R.id.txt_name);
            authorText = (TextView) view.findViewById(R.id.txt_author);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at click time, not bind time, so it stays correct
                        // after rows are inserted above.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The video is looked up at press time by adapter position; returning true
                    // consumes the press, so no click follows.
                    AddToPlaylistDialog.show(context, items.get(getAdapterPosition()));
                    return true;
                }
            });
        }
    }
}
