/*
 * Keeps a paged list of search results and fetches the next page when the user scrolls to the
 * bottom. Each page's JSON becomes a SearchResultPage that is stored by page number and appended
 * to the adapter, and the response's meta.totalPages bounds further requests. setQuery clears the
 * list or starts a reload, and onJsonReceived drops a response whose query, taken from the URL in
 * onLoadFinished, differs from the current one. A RequestTracker stops a page URL from being
 * requested again while it is pending. Row clicks are passed to the host activity when it
 * implements OnResultSelectedListener.
 */
package org.telvatra.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.comm.JsonFetchTask;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.model.SearchResult;
import org.telvatra.app.model.SearchResultPage;
import org.telvatra.app.model.ContentFilter;
import org.telvatra.app.list2.SimpleListFragment;
import org.telvatra.app.util.Logger;

public class SearchResultsFragment extends SimpleListFragment implements JsonLoadCallback, AbsListView.OnScrollListener {

    private static final String TAG = SearchResultsFragment.class.getName();

    private OnResultSelectedListener listener;
    private ProgressBar progressBar;
    /**
     * onScroll does nothing until this is true; a scroll touch event on the list or reset sets it.
     */
    private boolean userScrolled = false;
    /**
     * onScroll returns early while true; onLoadFinished and reset set it false.
     */
    private boolean loading = false;
    /**
     * A TreeMap iterates in ascending page number, so collectItems rebuilds the results in page
     * order whatever order the pages arrived in.
     */
    public Map<Integer, SearchResultPage> pages = new TreeMap<Integer, SearchResultPage>();
    private String query = "";
    /**
     * The query of the request that finished last.
     */
    private String receivedQuery;
    private TextView emptyView;
    /**
     * Zero until a response with meta.totalPages arrives; if meta cannot be parsed, the previous
     * value stays.
     */
    private Integer totalPages = 0;
    private ContentFilter searchType;
    public RequestTracker loadTracker = new RequestTracker();

    public static SearchResultsFragment newInstance(ContentFilter searchType) {
        SearchResultsFragment frag = new SearchResultsFragment();

        Bundle args = new Bundle();
        args.putSerializable("searchableType", searchType);
        frag.setArguments(args);
        return frag;
    }

    public interface OnResultSelectedListener {
        void onResultSelected(SearchResult result);
    }

    /**
     * Flattens the stored pages into one list for a new adapter; null gives an empty list.
     */
    public List<SearchResult> collectItems(Map<Integer, SearchResultPage> pages) {
        List<SearchResult> all = new ArrayList<SearchResult>();

        if (pages == null) {
            Logger.info(TAG, "returning empty item list");
            return all;
        }

        Logger.info(TAG, "add all items");
        for (SearchResultPage page : pages.values()) {
            Logger.info(TAG, "add page " + page.getPageNumber());
            all.addAll(page.getResults());
        }

        return all;
    }

    @Override
    public void onJsonReceived(JSONObject root) {
        // A response for an earlier query, still in flight when the query changed, is dropped.
        if (!query.equals("") && !query.equals(receivedQuery)) {
            return;
        }
        emptyView.setVisibility(View.GONE);

        // With an empty query the stale check is skipped and any response just clears the list.
        if (query.equals("")) {
            pages.clear();
            ((SearchResultAdapter) getListAdapter()).clear();
            ((SearchResultAdapter) getListAdapter()).notifyDataSetChanged();
        } else {
            try {
                JSONObject meta = root.getJSONObject("meta");
                totalPages = meta.getInt("totalPages");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A zero total shows the no-results text, but the page is still stored and its results
            // appended.
            if (totalPages == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }

            SearchResultPage newPage = new SearchResultPage(root);
            pages.put(newPage.getPageNumber(), newPage);
            appendPage(newPage);
        }
    }

    void appendPage(SearchResultPage page) {
        for (SearchResult result : page.getResults()) {
            ((SearchResultAdapter) getListAdapter()).add(result);
        }
    }

    @Override
    public void reset() {
        // Setting userScrolled lets the next onScroll fetch page 1 without waiting for a touch;
        // clearing the pages makes nextPageNumber return 1.
        userScrolled = true;
        loading = false;
        pages.clear();
        ((SearchResultAdapter) getListAdapter()).clear();
        ((SearchResultAdapter) getListAdapter()).notifyDataSetChanged();

        refreshList();
    }

    @Override
    public void onLoadError(String uri) {
        loading = true;
        loadTracker.finishRequest(uri);
        loadTracker.showErrorDialog(getActivity());
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(String uri) {
        // On success this comes just before onJsonReceived, which checks the query it was for.
        receivedQuery = Uri.parse(uri).getQueryParameter("query");
        // Clearing loading lets onScroll request the next page.
        loading = false;
        loadTracker.finishRequest(uri);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Assumes pages are held without gaps from 1; with pages 1 and 2 stored this gives 3.
     */
    public int nextPageNumber() {
        return (pages.isEmpty()) ? 1 : pages.keySet().size() + 1;
    }

    @Override
    public void onLoadStarted(String uri) {
        loadTracker.startRequest(uri);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Three cases. With an adapter, an empty query clears everything without fetching. With an
     * adapter, a changed query resets and reloads. Otherwise, including before the view exists,
     * the query is only stored, and onViewCreated reloads it later.
     */
    public void setQuery(String query) {
        if ((getListAdapter() != null) && query.equals("")) {
            this.query = query;
            pages.clear();
            ((SearchResultAdapter) getListAdapter()).clear();
            ((SearchResultAdapter) getListAdapter()).notifyDataSetChanged();
        } else if (getListAdapter() != null && !this.query.equals(query)) {
            this.query = query;
            reset();
        } else {
            this.query = query;
        }
    }

    /**
     * True before any page is held, even though totalPages is still 0; with totalPages 3 and three
     * pages held it becomes false.
     */
    public boolean hasMorePages() {
        return pages.isEmpty() || (pages.keySet().size() < totalPages.intValue());
    }

    public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

        public SearchResultAdapter(List<SearchResult> list) {
            super(getActivity(), R.layout.search_list_row, R.id.title, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SearchResult item = getItem(position);
            View row = super.getView(position, convertView, parent);

            // content type (inserted in section view area)
            TextView contentType = (TextView) row.findViewById(R.id.content_type);
            contentType.setText(item.getContentType());

            // title
            TextView title = (TextView) row.findViewById(R.id.title);
            title.setText(item.getTitle());

            // date
            TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
            subtitle.setText(item.getDate());

            return row;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the listener still works, but row clicks do nothing.
        if (activity instanceof OnResultSelectedListener) {
            listener = (OnResultSelectedListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_searchable, null);
        progressBar = (ProgressBar) view.findViewById(R.id.list_download_progress_bar);
        progressBar.setIndeterminate(true);

        // The content filter comes from the arguments set in newInstance; onScroll uses its value
        // in every request.
        searchType = (ContentFilter) getArguments().getSerializable("searchableType");
        emptyView = (TextView) view.findViewById(R.id.no_results_textview);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.info(TAG, "onDestroyView");
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        SearchResult result = (SearchResult) l.getItemAtPosition(pos);
        if (listener != null) {
            listener.onResultSelected(result);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrolled) {
            // Fetching triggers only when the last visible row is the last item; for example first
            // 10, visible 5 and total 15 gives 15.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if ((lastInScreen == totalItemCount)) {
                if (loading) {
                    return;
                }

                boolean lastRowShown = (lastInScreen >= totalItemCount);
                if (!lastRowShown) {
                    return;
                }

                if (!hasMorePages()) {
                    return;
                }

                int page = nextPageNumber();
                // The task is built first so its URL can be checked against pending requests; an
                // empty query never fetches.
                SearchTask task = new SearchTask(getActivity(), this, page, query, searchType.getValue(), progressBar);
                if (!loadTracker.isPending(task.getUrl()) && !query.equals("")) {
                    Logger.info(TAG, String.format("onScroll - first: %d, visible: %d, total: %d", firstVisibleItem, visibleItemCount, totalItemCount));
                    task.execute();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        return;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.info(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the list's own touch handling untouched.
                if (v == getListView() && event.getAction() == MotionEvent.ACTION_SCROLL) {
                    userScrolled = true;
                }
                return false;
            }
        });

        getListView().setOnScrollListener(this);
        if (getListAdapter() == null) {
            // A new adapter is filled from pages already held, so a rebuilt view shows earlier
            // results at once.
            setAdapter(new SearchResultAdapter(collectItems(pages)));
        }

        // A view rebuilt with a query already set clears and reloads from page 1.
        if (!query.equals("")) {
            reset();
        }
    }


    /**
     * Supplies the same format string, with placeholders for query, page number and filter, from
     * both URL methods; the base task fills in the values passed to the constructor.
     */
    static class SearchTask extends JsonFetchTask {

        public SearchTask(Context context, JsonLoadCallback callback, int pageNumber, String query, String filter, ProgressBar progressBar) {
            super(context, callback, pageNumber, query, filter, progressBar);
        }

        @Override
        protected String buildUrl() {
            return "https://search.site.example/app/?query=%s&page=%d&filter[]=%s";
        }

        @Override
        protected String getPageUrlFormat() {
            return "https://search.site.example/app/?query=%s&page=%d&filter[]=%s";
        }
    }

}
