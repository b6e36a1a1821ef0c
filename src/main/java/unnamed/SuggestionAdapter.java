/*
 * Shows a list of SuggestionItem texts as plain rows and reports taps by adapter position to one
 * listener; that position indexes the list getItems returns.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.watching.R;

import java.util.ArrayList;

/**
 * Rows of plain text: search suggestions, and the genres.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.TextHolder> {
    private final Context context;
    private ArrayList<SuggestionItem> items = new ArrayList<>();
    private OnSuggestionClickListener listener;

    public interface OnSuggestionClickListener {
        void onSuggestionClick(View view, int position);
    }

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<SuggestionItem> items) {
        // Keeps the caller's list itself, so getItems returns that same list.
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<SuggestionItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item_text layout's root must be a TextView, since binding casts itemView to one.
        return new TextHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(TextHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position).getText());
    }

    class TextHolder extends RecyclerView.ViewHolder {
        TextHolder(View view) {
            super(view);
            // One listener per holder, set at creation; the position is read at click time, so
            // reused rows report their current row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps are ignored.
                    if (listener != null) {
                        listener.onSuggestionClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
