/*
 * Fills a SuggestionAdapter with the genre strings from R.array.genres, in array order. A tap
 * switches MainActivity's pager to the Search page. It then gives the tapped text to every
 * SearchFragment held by this fragment's FragmentManager.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenletra.watching.R;

import java.util.ArrayList;

/**
 * A list of genres; tapping one shows the Search tab with that genre searched.
 */
public class GenreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        final SuggestionAdapter adapter = new SuggestionAdapter(getActivity());
        ArrayList<SuggestionItem> genres = new ArrayList<>();
        // The list follows the order of the string array.
        for (String genre : getResources().getStringArray(R.array.genres)) {
            genres.add(new SuggestionItem(genre));
        }
        adapter.setItems(genres);
        adapter.setOnSuggestionClickListener(new SuggestionAdapter.OnSuggestionClickListener() {
            @Override
            public void onSuggestionClick(View view, int position) {
                // The Search tab is page 1 of MainActivity's pager.
                ((ViewPager) getActivity().findViewById(R.id.viewPager)).setCurrentItem(1);
                // Only SearchFragments in this fragment's own FragmentManager are reached; if
                // there are none, the tap just changes the page.
                for (Fragment fragment : getFragmentManager().getFragments()) {
                    if (fragment instanceof SearchFragment) {
                        ((SearchFragment) fragment).submitSearch(adapter.getItems().get(position).getText());
                    }
                }
            }
        });
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return view;
    }
}
