/*
 * Runs a video search with live suggestions and sortable, pageable results. Typing while the field
 * has focus updates keyword and reloads suggestions. Submitting from the keyboard or tapping a
 * suggestion clears the suggestions and calls searchVideos, which the sort controls also call
 * directly; its first page replaces the result list. Scrolling near the end appends further pages
 * through loadMoreResults, which shares the searchTask field with the first-page search, so
 * starting either one cancels the other. The ready flag is set only after both groups of views are
 * built, and submitSearch checks it before touching them.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    private Activity activity;
    private AppPreferences prefs;
    private InputMethodManager inputManager;
    /**
     * False until initViews has built the search and result views; submitSearch ignores calls
     * while it is false.
     */
    private boolean ready = false;
    private EditText searchEdit;
    private RecyclerView suggestionList;
    private SuggestionAdapter suggestAdapter;
    private RecyclerView resultList;
    private VideoListAdapter resultAdapter;
    private ProgressBar progressBar;
    private boolean loadingMore;
    private int lastVisible;
    private int itemCount;
    private TextView emptyText;
    private ArrayList<VideoObject> results;
    private VideoRepository loader;
    /**
     * Holds the current query across edits, suggestion taps and re-searches; because it is a field
     * it outlives the view, so a rebuilt view reruns the last query from initViews.
     */
    private String keyword = "";
    private ImageView clearButton;
    private ImageView sortButton;
    private int prefetchThreshold = 5;

     //0 = Relevance, 1 = Publication date, 2 = View count
    public int sortOption = 0;
    /**
     * Indexed by sortOption in the sort dialog, so its order must match the numbering above.
     */
    public CharSequence sortLabels[] = {"Relevance", "Publication date", "View count"};

    public SearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        initViews(view);
        registerPlayReceiver();
        return view;
    }

    protected void initViews(View view) {
        // The activity is fetched here because both init methods below need it.
        activity = getActivity();
        prefs = new AppPreferences(activity);
        // Search views are built first because onTextChanged uses clearButton and the suggestion
        // adapter, and submitSearch below clears that adapter; the result views then supply the
        // list, progress bar and empty text that searchVideos uses.
        initSearchViews(view);
        initResultViews(view);
        ready = true;
        // On first creation keyword is empty, so searchVideos shows the "No result" state instead
        // of searching.
        submitSearch(keyword);
    }

    private void initResultViews(View view) {
        // The repository keeps the next-page token of the last search, which loadMoreResults
        // depends on.
        loader = new VideoRepository(activity);
        resultAdapter = new VideoListAdapter(activity);
        results = new ArrayList<>();

        //2.Results
        resultList = (RecyclerView)view.findViewById(R.id.recyclerView);
        resultList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        resultList.setLayoutManager(layoutManager);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // Example: 30 items with the last visible row at 25 gives 30 <= 25 + 5, so the
                // next page is requested; at 24 it waits. The flag is set first so further scroll
                // events are ignored.
                if (!loadingMore && (itemCount <= (lastVisible + prefetchThreshold))) {
                    loadingMore = true;
                    loadMoreResults();
                }
            }
        });

        resultAdapter.setItemClickListener(new VideoListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PlaybackUtils.playVideos(activity, resultAdapter.getItems(), position);
            }
        });
        resultList.setAdapter(resultAdapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        emptyText = (TextView)view.findViewById(R.id.txt_empty);
        emptyText.setText("No result");
    }

    private void initSearchViews(View view) {
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //1.Search
        searchEdit = (EditText)view.findViewById(R.id.edit_text);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keyword follows every change, including setText calls from code, but the clear
                // button and suggestions only react while the field has focus.
                keyword = s.toString();
                if(searchEdit.hasFocus()) {
                    if(TextUtils.isEmpty(keyword))
                        clearButton.setVisibility(View.GONE);
                    else
                        clearButton.setVisibility(View.VISIBLE);
                    loadSuggestions(keyword);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action submits, not only a search action, and the handler returns
                // true so the action is consumed either way.
                if(!TextUtils.isEmpty(keyword)) {
                    searchEdit.clearFocus();
                    submitSearch(keyword);
                }else {
                    Toast.makeText(activity, "Please enter a keyword to search.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        //Sort
        sortButton = (ImageView)view.findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortMenu(view);
            }
        });
        //Clear
        clearButton = (ImageView)view.findViewById(R.id.btn_clear_text_search);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = "";
                // Focus is requested before the text is emptied so the watcher sees focus, hides
                // the clear button and reloads suggestions for the empty text.
                searchEdit.requestFocus();
                searchEdit.setText("");
            }
        });

        //3.Suggest List
        suggestAdapter = new SuggestionAdapter(activity);
        suggestionList = (RecyclerView)view.findViewById(R.id.recyclerViewSuggestion);
        suggestionList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        suggestionList.setLayoutManager(layoutManager);
        suggestionList.setAdapter(suggestAdapter);
        suggestAdapter.setOnSuggestionClickListener(new SuggestionAdapter.OnSuggestionClickListener() {
            @Override
            public void onSuggestionClick(View view, int position) {
                // setText runs while the field may still have focus, which starts a suggestion
                // load for the chosen text; that task is cancelled below before the search is
                // submitted.
                keyword = suggestAdapter.getItems().get(position).getText();
                searchEdit.setText(keyword);
                searchEdit.clearFocus();
                searchEdit.setSelection(keyword.length());
                if(suggestTask != null) suggestTask.cancel();
                submitSearch(keyword);
            }
        });
        searchEdit.clearFocus();
    }

    //Show menu with music only option and sort order
    private void showSortMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.AlertDialog_Custom_Dark), view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_search_sort, popupMenu.getMenu());

        //Music Only
        final MenuItem musicOnlyItem =  popupMenu.getMenu().findItem(R.id.menu_music_only);
        // The check mark is set from the stored preference each time, since the menu is inflated
        // anew on every open.
        if(prefs.isMusicOnly() == true)
            musicOnlyItem.setChecked(true);
        else
            musicOnlyItem.setChecked(false);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_music_only: {
                        // Checkable menu items are not toggled by the framework, so the state is
                        // flipped by hand, saved to preferences, and the current keyword searched
                        // again with the new setting.
                        if(musicOnlyItem.isChecked()){
                            prefs.setMusicOnly(false);
                            musicOnlyItem.setChecked(false);
                        }else {
                            prefs.setMusicOnly(true);
                            musicOnlyItem.setChecked(true);
                        }
                        searchVideos(keyword);
                    }return true;
                    case R.id.menu_sort:{
                        showSortDialog();
                    }
                    return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    public void showSortDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle));
        builder.setTitle("Sort by");
        // The choice listener does nothing; the chosen row is read from the list view only when Ok
        // is pressed, so Cancel leaves sortOption unchanged.
        builder.setSingleChoiceItems(sortLabels, sortOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // getCheckedItemPosition gives the row index, 0 to 2, matching the sortOption
                // numbering; choosing "View count" stores 2 before the search reruns.
                sortOption = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                searchVideos(keyword);
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    BackgroundTask suggestTask;
    private void loadSuggestions(final String text){
        // Each keystroke cancels and replaces the previous suggestion task so only the newest
        // text's load is kept.
        if(suggestTask != null) {
            suggestTask.cancel();
            suggestTask = null;
        }
        suggestTask = new BackgroundTask(activity) {
            ArrayList<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
            @Override
            protected void doInBackground() {
                // getSuggestions is static, so suggestions do not go through this fragment's
                // repository or its paging token.
                suggestions = VideoRepository.getSuggestions(text);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                suggestAdapter.setItems(suggestions);
            }
        };
        suggestTask.start();
    }

    public void submitSearch(String s){
        if(ready) {
            hideKeyboard();
            // Clearing the suggestion adapter removes the suggestion rows once a search is
            // submitted, and the pending suggestion load is dropped so it can't fill them again.
            if(suggestTask != null) suggestTask.cancel();
            suggestAdapter.setItems(new ArrayList<SuggestionItem>());
            searchVideos(s);
        }
    }

    private void hideKeyboard() {
        inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    BackgroundTask searchTask;
    public void searchVideos(final String query){
        // keyword is updated even when the search is refused, so the sort controls later rerun
        // this query.
        keyword = query;
        // An empty query, or a call before the views are ready, shows the empty text and hides the
        // progress bar and list without starting a task.
        if(!ready || TextUtils.isEmpty(query)){
            emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
            return;
        }
        // Cancelling here also stops a pending next-page load, since loadMoreResults uses the same
        // field.
        if(searchTask != null) {
            searchTask.cancel();
        }
        // The list stays hidden behind the progress bar until onPostExecute installs the new page
        // and clears loadingMore, which reopens paging for the new query.
        results = new ArrayList<>();
        emptyText.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        searchTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> foundResults = new ArrayList<>();
            @Override
            protected void doInBackground() {
                // sortOption is read when the task runs, so a later change needs a new search,
                // which the sort controls start.
                foundResults = loader.searchVideos(query, sortOption);
            }
            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                results = foundResults;
                loadingMore = false;
                resultAdapter.setItems(results);
                progressBar.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                // The list is made visible even when empty; the empty text alone signals that
                // nothing was found.
                if(results.size() > 0)
                    emptyText.setVisibility(View.GONE);
                else
                    emptyText.setVisibility(View.VISIBLE);
            }
        };
        searchTask.start();
    }

    private void loadMoreResults(){
        if(searchTask != null) {
            searchTask.cancel();
        }
        if(loader == null) {
            loadingMore = true;
            return;
        }
        // Without a next-page token there is nothing more to fetch; loadingMore stays true so
        // scrolling stops calling this until the next searchVideos result clears it.
        if(loader.getNextPageToken() == null) {
            loadingMore = true;
            return;
        }
        //Null item shows the loading more view
        results.add(null);
        // Posted because this runs from onScrolled, where RecyclerView rejects adapter change
        // notifications; with 30 results the null lands at index 30 and that index is reported.
        resultList.post(new Runnable() {
            @Override
            public void run() {
                resultAdapter.notifyItemInserted(results.size()-1);
            }
        });
        searchTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> moreResults = new ArrayList<>();
            @Override
            protected void doInBackground() {
                moreResults = loader.loadNextSearchPage();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                //Remove null item to stop loading more view
                results.remove(results.size()-1);
                resultAdapter.notifyItemRemoved(results.size());
                resultAdapter.addItems(moreResults);
            }
        };
        searchTask.start();
    }

    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.mwave.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                if (resultAdapter != null) {
                    // Rows are rebound without reloading when the playing track changes.
                    resultAdapter.notifyDataSetChanged();
                }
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
        // unregisterReceiver throws for a receiver that is not registered; the exception is logged
        // and destruction continues.
        try {
            this.activity.unregisterReceiver(playReceiver);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
