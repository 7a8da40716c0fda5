/*
 * Shows a paged list of multimedia posts from the "multimedia" endpoint, and opens a tapped post
 * in a video or media info screen. Received pages are kept in a TreeMap keyed by page number, and
 * its lowest key drives paging. onScroll requests the page just below that key, or page -1 when
 * none is held, and stops once page 0 is held. When a response is the only page held, addPage also
 * asks for the page below it. The load callbacks share loadState, loading and the progress bar
 * with onScroll, which decides whether another request may start.
 */
package org.telvatra.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.comm.ApiRequestTask;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.list.MultimediaListAdapter;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.model.MultimediaPost;
import org.telvatra.app.model.MultimediaPostPage;

public class MultimediaFragment extends BaseFragment implements JsonLoadCallback, AbsListView.OnScrollListener {
    private ProgressBar progressBar;

    /**
     * Ordered by page number ascending, so iterator().next() gives the lowest page loaded.
     */
    private Map<Integer, MultimediaPostPage> pages = new TreeMap<>();
    private RequestTracker loadState = new RequestTracker();
    /**
     * Not set true when a load starts: only onLoadError sets it, and onLoadFinished and refresh
     * clear it.
     */
    private boolean loading = false;

    public MultimediaFragment() {
    }

    public static MultimediaFragment newInstance(FilterOption filter) {
        MultimediaFragment fragment = new MultimediaFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    public String getMediaUrl(MultimediaPost post) {
        return post.getUrlLo();
    }

    /**
     * Runs only right after the first page arrives (pageCount 1) and for a positive page number,
     * and fetches the page below it. For example, a first response numbered 5 requests page 4.
     * When page 4 arrives, pages holds two entries and this returns without loading.
     */
    public void loadPage(int pageCount, int pageNumber) {
        if (pageCount != 1 || pageNumber <= 0) {
            return;
        }

        // Load multimedia page
        ApiRequestTask.Builder builder = ApiRequestTask.newBuilder(getActivity(), this, "multimedia");
        builder.setProgressBar(progressBar);
        builder.setPage(pageNumber - 1);
        if (filter != null) {
            builder.setSuffix(filter.getDisplayCode());
        }
        ApiRequestTask request = builder.build();
        request.execute();
    }

    @Override
    public void onItemClick(AbsListView absListView, View view, int i, long l) {
        super.onItemClick(absListView, view, i, l);
        MultimediaPost post = (MultimediaPost) absListView.getItemAtPosition(i);
        String mediaURL = getMediaUrl(post);
        Intent intent;

        // The play is tracked with the same URL that is handed to the player screen.
        AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
        tracker.trackMediaPlay(mediaURL);

        // Only the exact string "VIDEO" opens the video screen; every other media type goes to
        // MediaInfoActivity.
        if (post.getMediaType().equals("VIDEO")) {
            intent = new Intent(getActivity(), VideoInfoActivity.class);
            intent.putExtra("infoPageURLString", post.getInfoPage());
            intent.putExtra("videoURI", Uri.parse(mediaURL));
        } else {
            intent = new Intent(getActivity(), MediaInfoActivity.class);
            intent.putExtra("mediaInfoURL", post.getInfoPage());
            intent.putExtra("mediaImageURL", post.getPreviewImage());
            intent.putExtra("mediaURL", mediaURL);
            intent.putExtra("mediaTitle", post.getTitle());
        }
        startActivity(intent);
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        MultimediaPostPage page = new MultimediaPostPage(json);
        // The page is stored before addPage because addPage passes pages.size() to loadPage, which
        // loads more only when this is the single page held.
        pages.put(page.getPageNumber(), page);
        addPage(page);
    }

    public void addPage(MultimediaPostPage page) {
        ((MultimediaListAdapter) getListAdapter()).addItems(page.getPosts());
        loadPage(pages.size(), page.getPageNumber());
    }

    @Override
    public void refresh() {
        loading = false;
        // Emptying pages makes getNextPage return -1 and canLoadMore return true, so the next
        // end-of-list scroll starts paging over.
        pages.clear();
        ((MultimediaListAdapter) getListAdapter()).clear();
        populateList();
    }

    @Override
    public void onLoadError(String url) {
        // loading stays true after an error, which stops onScroll from requesting more pages until
        // a refresh or a finished load resets it.
        loading = true;
        loadState.finishRequest(url);
        loadState.showErrorDialog(getActivity());
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(String url) {
        loading = false;
        loadState.finishRequest(url);
        progressBar.setVisibility(View.GONE);
    }

    public int getNextPage() {
        if (pages.isEmpty()) {
            // Returns -1 when nothing is loaded yet; otherwise one below the lowest page held. For
            // example, pages 4 and 5 give 3.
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
        // True until page 0 is among the pages held. For example, with pages 1 and 2 held it is
        // true; after page 0 arrives it is false.
        return pages.isEmpty() || pages.keySet().iterator().next() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        View fragmentView = inflater.inflate(R.layout.fragment_multimedia_list, container, false);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.list_download_progress_bar);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnScrollListener(this);

        if (getListAdapter() == null) {
            setListAdapter(new MultimediaListAdapter(getActivity()));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // nothing to do here
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        if (loading) {
            return;
        }

        // True when the last visible row is the last item. An empty list counts too, since 0 + 0
        // >= 0.
        boolean isLastLoaded = first + visible >= total;
        if (! isLastLoaded) {
            return;
        }

        if (! canLoadMore()) {
            return;
        }

        int page = getNextPage();

        // Load multimedia page
        ApiRequestTask.Builder builder = ApiRequestTask.newBuilder(getActivity(), this, "multimedia");
        builder.setProgressBar(progressBar);

        builder.setPage(page);
        if (filter != null) {
            builder.setSuffix(filter.getDisplayCode());
        }

        ApiRequestTask request = builder.build();
        // A request for a URL still in flight is not repeated, which stops repeat requests because
        // loading is not raised while a request runs.
        if (!loadState.isPending(request.getUrl())) {
            request.execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
