/*
 * Shows a paged list of research teasers from a feed whose address comes from the hosting
 * activity's intent, and opens a tapped teaser in WebBrowserActivity. Paging counts down over a
 * TreeMap of TeaserPage objects keyed by page index. refresh requests the page below the lowest
 * index held, or -1 when none is held, and paging stops once index 0 is held. showHeader can
 * switch to another feed and title; reset then empties the pages and adapter before refreshing.
 * onLoadFinished records the finished URL so that onJsonReceived can drop a response belonging to
 * a feed no longer shown.
 */
package org.telvatra.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.comm.ApiRequestTask;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.model.ResearchHeader;
import org.telvatra.app.model.ResearchItem;
import org.telvatra.app.model.TeaserPage;

public class TopicsListFragment extends BaseFragment
        implements JsonLoadCallback, AbsListView.OnScrollListener {
    private ProgressBar progressBar;

    /**
     * Ordered by page index ascending, so the first key is the lowest page held. It is cleared on
     * each view creation and by reset.
     */
    public Map<Integer, TeaserPage> pages = new TreeMap<>();
    public RequestTracker loadState = new RequestTracker();
    private boolean loading = false;

    /**
     * Feed address taken from the intent's data, or from showHeader; while it is null, refresh and
     * onScroll do nothing. With its ".newest.json" ending removed, it becomes the base URL for
     * every request.
     */
    private String sourceUrl;
    /**
     * The address of the request that finished last.
     */
    private String receivedUrl;
    private String topicTitle;
    private TextView titleView;
    private AnalyticsTracker tracker;

    public TopicsListFragment() {}

    public static TopicsListFragment newInstance(FilterOption filter) {
        TopicsListFragment fragment = new TopicsListFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the page below the first one received, but only when that page is the only page held
     * and its index is above 0. For example, a first index of 3 loads index 2.
     */
    public void loadPage(int pageCount, int pageNumber) {
        if (pageCount != 1 || pageNumber <= 0) {
            return;
        }

        // Load research page
        ApiRequestTask.Builder builder = ApiRequestTask.newBuilder(getActivity(), this, "research");
        builder.setProgressBar(progressBar);
        builder.setPage(pageNumber - 1);
        builder.setNewest(true);
        builder.setBaseUrl(sourceUrl.replace(".newest.json", ""));
        if (filter != null) {
            builder.setSuffix(filter.getDisplayCode());
        }
        ApiRequestTask request = builder.build();
        request.execute();
    }

    @Override
    public void onItemClick(AbsListView absListView, View view, int i, long l) {
        super.onItemClick(absListView, view, i, l);
        ResearchItem item = (ResearchItem) absListView.getItemAtPosition(i);

        // Handle topics by opening web browser.
        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
        intent.setData(Uri.parse(item.getUrl()));
        // The header shows the title view's current text, which may include the filter label added
        // in onViewCreated.
        intent.putExtra("headerTitle", titleView.getText());
        startActivity(intent);

        // Send tracking info
        tracker.trackSelection(topicTitle, i);
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        // A page of a feed that showHeader replaced while it loaded is dropped.
        if (!receivedUrl.startsWith(sourceUrl.replace(".newest.json", "") + ".")) {
            // For example, with sourceUrl ending "topic.newest.json", a response is kept only if
            // its URL starts with the prefix ending "topic.". The trailing dot keeps that prefix
            // distinct from a feed named "topic2".
            return;
        }
        TeaserPage page = new TeaserPage(json);
        pages.put(page.getPageIndex(), page);
        addPage(page);
    }

    public void addPage(TeaserPage page) {
        for (ResearchItem item : page.getTeasers()) {
            ((ResearchAdapter) getListAdapter()).add(item);
        }
        // Because pages.size() is passed, only the first page received triggers an extra load of
        // the page below it.
        loadPage(pages.size(), page.getPageIndex());
    }

    public void showHeader(ResearchHeader header) {
        // This replaces the source and the title, then restarts the paging through reset.
        sourceUrl = header.getUrl();
        topicTitle = header.getTitle();
        titleView.setText(topicTitle);
        titleView.setVisibility(View.VISIBLE);
        reset();
    }

    /**
     * Restarts the paging with an empty list, so refresh loads the newest page again.
     */
    @Override
    public void reset() {
        // Clearing loading lets onScroll load again, even after an error.
        loading = false;
        pages.clear();
        ((ResearchAdapter) getListAdapter()).clear();
        refresh();
    }

    @Override
    public void refresh() {
        if (sourceUrl == null) {
            return;
        }

        // Gives -1 with no pages held, otherwise one below the lowest index held. For example,
        // indexes 4 and 5 held give 3.
        int page = getNextPage();

        // Load research page
        ApiRequestTask.Builder builder = ApiRequestTask.newBuilder(getActivity(), this, "research");
        builder.setProgressBar(progressBar);

        builder.setPage(page);
        builder.setNewest(true);
        builder.setBaseUrl(sourceUrl.replace(".newest.json", ""));
        if (filter != null) {
            builder.setSuffix(filter.getDisplayCode());
        }

        ApiRequestTask request = builder.build();
        // A request whose URL is still pending in loadState is not sent again.
        if (! loadState.isPending(request.getUrl())) {
            request.execute();
        }
    }

    @Override
    public void onLoadError(String url) {
        // loading stays true after an error, so onScroll stops loading until a finished load resets
        // it.
        loading = true;
        loadState.finishRequest(url);
        loadState.showErrorDialog(getActivity());
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(String url) {
        // On success this comes just before onJsonReceived, which checks the feed it was for.
        receivedUrl = url;
        loading = false;
        loadState.finishRequest(url);
        progressBar.setVisibility(View.GONE);
    }

    public int getNextPage() {
        if (pages.isEmpty()) {
            return -1;
        }
        return pages.keySet().iterator().next() - 1;
    }

    @Override
    public void onLoadStarted(String url) {
        loadState.startRequest(url);
        progressBar.setVisibility(View.VISIBLE);
    }

    public boolean canLoadMore() {
        return pages.isEmpty() || pages.keySet().iterator().next() > 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new AnalyticsTracker(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Intent intent = getActivity().getIntent();
        // The activity's intent data becomes the feed address. Without data, sourceUrl stays null
        // and nothing loads until showHeader supplies one.
        sourceUrl = intent.getDataString();

        if (intent.getExtras() != null && intent.getExtras().containsKey("topicTitle")) {
            // The title from the intent is uppercased with a fixed US locale, so the result does
            // not depend on the device language.
            topicTitle = ((String) intent.getExtras().get("topicTitle")).toUpperCase(Locale.US);
        }

        View fragmentView = inflater.inflate(R.layout.fragment_research_list, container, false);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.list_download_progress_bar);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view starts with no pages and a fresh adapter, so paging restarts from -1.
        pages.clear();
        getListView().setOnScrollListener(this);
        setListAdapter(new ResearchAdapter());

        // Add title (if it exists)
        titleView = (TextView) view.findViewById(R.id.titleView);

        // The filter label is only appended to an existing title: for example, "ENERGY" with the
        // label "Europe" gives "ENERGY (Europe)". With no title, the view is hidden even when a
        // filter is set.
        String title = topicTitle;
        if (filter != null && topicTitle != null) {
            title += " (" + filter.getLabel() + ")";
        }

        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // nothing to do here
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        if (loading || sourceUrl == null) {
            return;
        }

        // The last visible row may be up to two items before the end. For example, with 20 items,
        // first 15 and 3 visible gives 18 >= 18 and loads, while first 14 gives 17 and returns.
        boolean isLastLoaded = first + visible >= total - 2;
        // An empty list always goes on to load, whatever the row numbers are.
        if (!isLastLoaded && total > 0) {
            return;
        }

        if (! canLoadMore()) {
            return;
        }

        refresh();
    }

    class ResearchAdapter extends ArrayAdapter<ResearchItem> {

        private final Typeface typeface;

        public ResearchAdapter() {
            super(getActivity(), R.layout.research_list_row, R.id.title, new ArrayList<ResearchItem>());
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura-Medium.otf");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResearchItem item = getItem(position);
            // The parent call reuses convertView or inflates research_list_row; the three text
            // views are then filled on that row.
            View row = super.getView(position, convertView, parent);

            TextView heading = (TextView) row.findViewById(R.id.heading);
            heading.setTypeface(typeface);
            heading.setText(item.getHeading());

            TextView title = (TextView) row.findViewById(R.id.title);
            title.setText(item.getTitle());

            TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
            subtitle.setText(item.getSubtitle());

            return row;
        }
    }
}
