/*
 * Shows a list of experts fetched from the "experts" endpoint, narrowed by the inherited filter's
 * display code when one is set, and opens a tapped expert's URL in WebBrowserActivity. Requests go
 * through ApiRequestTask. Its start, finish and error callbacks mark the request URL in loadState
 * and toggle the progress bar. Each parsed ExpertList is kept in expertPage and its experts are
 * appended to ExpertAdapter, which also takes its fast-scroll sections from expertPage. On tablets
 * a WebBrowserFragment child is embedded and is told to load the tapped URL as well.
 */
package org.telvatra.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;
import org.telvatra.app.comm.ApiRequestTask;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.model.Expert;
import org.telvatra.app.model.ExpertList;
import org.telvatra.app.model.FilterOption;

public class ExpertFragment extends BaseFragment implements JsonLoadCallback {
    private ProgressBar progressBar;
    /**
     * Tracks in-flight requests by URL: onLoadStarted marks one, and onLoadFinished and
     * onLoadError clear it. loadExperts skips execution while the URL is still marked, so calls
     * from onViewCreated and refresh don't start a duplicate fetch.
     */
    public RequestTracker loadState = new RequestTracker();

    /**
     * Null until the first response arrives, and again right after refresh. onViewCreated only
     * starts a load while it is null, so a recreated view does not fetch again once a page has
     * arrived.
     */
    private ExpertList expertPage;

    public ExpertFragment() {}

    public static ExpertFragment newInstance(FilterOption filter) {
        ExpertFragment fragment = new ExpertFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadExperts() {
        // Load experts page
        ApiRequestTask.Builder builder = ApiRequestTask.newBuilder(getActivity(), this, "experts");
        builder.setProgressBar(progressBar);
        builder.setNewest(false);
        // Without a filter no suffix is set and the request is for the unfiltered list.
        if (filter != null) {
            builder.setSuffix(filter.getDisplayCode());
        }
        ApiRequestTask request = builder.build();
        if (! loadState.isPending(request.buildUrl())) {
            request.execute();
        }
    }

    @Override
    public void onItemClick(AbsListView absListView, View view, int i, long l) {
        super.onItemClick(absListView, view, i, l);

        // Rows come from ExpertAdapter, whose items are Expert objects.
        Expert exp = (Expert) absListView.getItemAtPosition(i);

        // Handle experts by opening web browser.
        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
        intent.setData(Uri.parse(exp.getUrl()));
        // The header title is sent only for a filtered list; otherwise no headerTitle extra is
        // added.
        if (filter != null) {
            intent.putExtra("headerTitle", filter.getLabel());
        }
        startActivity(intent);

        // If we're a tablet, let the fragment know
        WebBrowserFragment fragment = (WebBrowserFragment) getChildFragmentManager().findFragmentByTag("web_browser");
        if (fragment != null) {
            fragment.loadUrl(exp.getUrl());
        }
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        // Each response replaces expertPage, and its experts are appended to what the adapter
        // already holds; emptying the adapter is left to refresh.
        expertPage = new ExpertList(json);
        addExperts(expertPage);
    }

    public void addExperts(ExpertList page) {
        for (Expert exp : page.getAllExperts()) {
            ((ExpertAdapter) getListAdapter()).add(exp);
        }
    }

    @Override
    public void refresh() {
        // Clearing expertPage before the reload makes the section indexer fall back to its empty
        // answers until the new page arrives.
        expertPage = null;
        ((ExpertAdapter) getListAdapter()).clear();
        ((ExpertAdapter) getListAdapter()).notifyDataSetChanged();
        loadExperts();
        populateList();
    }

    @Override
    public void onLoadError(String url) {
        // The URL is cleared before the dialog, so a later loadExperts for the same URL is not
        // blocked as pending.
        loadState.finishRequest(url);
        loadState.showErrorDialog(getActivity());
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(String url) {
        loadState.finishRequest(url);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStarted(String url) {
        loadState.startRequest(url);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        View fragmentView = inflater.inflate(R.layout.fragment_expert, container, false);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.list_download_progress_bar);

        // Insert web browser fragment for tablets, unless the child fragment manager still holds it
        if (getResources().getBoolean(R.bool.isTablet) && getChildFragmentManager().findFragmentByTag("web_browser") == null) {
            WebBrowserFragment browserFragment = WebBrowserFragment.newInstance(false);
            getChildFragmentManager().beginTransaction().add(R.id.web_browser_layout, browserFragment, "web_browser").commit();
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a missing adapter is replaced, so an adapter already set keeps its rows.
        if (getListAdapter() == null) {
            setListAdapter(new ExpertAdapter());
        }

        if (expertPage == null) {
            loadExperts();
        }
    }

    /**
     * Fills rows from expert_list_row, with expert_name as the text view the parent adapter fills.
     * Sections are served from expertPage, the last received page, rather than from the adapter's
     * own items.
     */
    class ExpertAdapter extends ArrayAdapter<Expert> implements SectionIndexer {
        public ExpertAdapter() {
            super(getActivity(), R.layout.expert_list_row, R.id.expert_name, new ArrayList<Expert>());
        }

        @Override
        public int getPositionForSection(int section) {
            // Before any page has loaded, every section maps to position 0. getSectionForPosition
            // also answers 0, and getSections returns null.
            if (expertPage == null) {
                return 0;
            }
            return expertPage.getSectionIndex(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            if (expertPage == null) {
                return 0;
            }
            return expertPage.getPositionOffset(position);
        }

        @Override
        public Object[] getSections() {
            if (expertPage == null) {
                return null;
            }
            return expertPage.getAreaNames().toArray();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Expert exp = getItem(position);
            // The parent call reuses convertView or inflates expert_list_row; the name it fills in
            // is then overwritten with getName.
            View row = super.getView(position, convertView, parent);
            ImageView image = (ImageView) row.findViewById(R.id.portrait);
            final String imageUrl = exp.getImage();

            TextView name = (TextView) row.findViewById(R.id.expert_name);
            name.setText(exp.getName());

            TextView areas = (TextView) row.findViewById(R.id.expert_areas);
            areas.setText(exp.getAreas());

            // Picasso shows the placeholder until the portrait loads into the possibly reused
            // ImageView.
            Picasso.get().load(imageUrl).placeholder(R.drawable.ic_images_white_24dp).into(image);
            return row;
        }
    }
}
