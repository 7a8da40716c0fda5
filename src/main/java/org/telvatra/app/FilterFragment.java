/*
 * Lists the filter options for one content section and opens FilteredListActivity with the option
 * the user picks. The int passed to newInstance selects the section: onCreateView reads it back,
 * and selectTopic maps it to a topic key and a title, then starts a FilterTask for that key. The
 * task reports back through the JsonLoadCallback methods. onJsonReceived parses a FilterPage and
 * feeds its options and maximum level into the FilterAdapter installed by onViewCreated.
 * populateList clears that adapter and runs the same selection again, which refetches the options.
 */
package org.telvatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.telvatra.app.comm.JsonFetchTask;
import org.telvatra.app.list2.SimpleListFragment;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.model.FilterPage;

public class FilterFragment extends SimpleListFragment implements JsonLoadCallback {
    private static final String ARG_FRAGMENT = "arg_fragment";

    private FilterPage filterList;

    private int fragmentType;
    private String topicKey;
    private TextView titleView;

    private void bindViews(View fragmentView) {
        titleView = (TextView) fragmentView.findViewById(R.id.filterTitle);
    }

    public static FilterFragment newInstance(int fragmentType) {
        Bundle args = new Bundle();
        args.putInt(ARG_FRAGMENT, fragmentType);

        FilterFragment fragment = new FilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        filterList = new FilterPage(json);
        showFilters(filterList);
    }

    /**
     * The level is set before the options are added, so the rows drawn for this page use its
     * level. Options are appended, and clearing is left to populateList.
     */
    public void showFilters(FilterPage page) {
        ((FilterAdapter) getListAdapter()).setMaxLevel(page.getMaxLevel());
        for (FilterOption opt : page.getOptions()) {
            ((FilterAdapter) getListAdapter()).add(opt);
        }
    }

    @Override
    public void populateList() {
        ((FilterAdapter) getListAdapter()).clear();
        // Reselecting the stored section restarts the fetch, so the cleared adapter refills from a
        // fresh response.
        selectTopic(fragmentType);
    }

    /**
     * Load start, finish and error are ignored here: no progress bar is shown, and a failed fetch
     * leaves the list as it was.
     */
    @Override
    public void onLoadError(String url) {
    }

    public void selectTopic(int type) {
        // Get the topic name and title
        String theTopic = null;
        // The blog title is the default, so section 1 and any unknown number both show it; an
        // unknown number also leaves theTopic null and starts no fetch. For example, type 3 gives
        // topic "multimedia" with the multimedia title, while type 7 gives the blog title and no
        // request.
        int titleId = R.string.title_filter_blog_by_topic;

        switch (type) {
            case 1:
                theTopic = "blog";
                break;
            case 2:
                theTopic = "research";
                titleId = R.string.title_filter_research_by_topic;
                break;
            case 3:
                theTopic = "multimedia";
                titleId = R.string.title_filter_multimedia_by_topic;
                break;
            case 4:
                theTopic = "experts";
                titleId = R.string.title_filter_experts_by_topic;
                break;
        }
        topicKey = theTopic;
        setTitleText(titleId);

        // Load the topics for the given type.
        if (topicKey != null) {
            new FilterTask(getContext(), this, topicKey).execute();
        }
    }

    @Override
    public void onLoadFinished(String url) {
    }

    public void setTitleText(int resource) {
        // titleView is only set once bindViews has run in onCreateView, so earlier calls change
        // nothing.
        if (titleView != null) {
            titleView.setText(resource);
        }
    }

    @Override
    public void onLoadStarted(String url) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_filter_list, container, false);
        bindViews(fragmentView);
        // Without arguments, fragmentType stays 0 and no fetch starts here.
        if (getArguments() != null) {
            fragmentType = getArguments().getInt(ARG_FRAGMENT);
            selectTopic(fragmentType);
        }
        return fragmentView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FilterOption opt = ((FilterAdapter) getListAdapter()).getItem(position);
        Intent intent = new Intent(getActivity(), FilteredListActivity.class);
        // The option goes under "arg_filter", the same key the list fragments' newInstance methods
        // store their filter under.
        intent.putExtra(FilterFragment.ARG_FRAGMENT, fragmentType);
        intent.putExtra("arg_filter", opt);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<FilterOption> options = new ArrayList();
        // The adapter starts empty and is replaced on every view creation; options arrive later
        // through showFilters.
        FilterAdapter adapter = new FilterAdapter(options);
        this.setListAdapter(adapter);
    }

    /**
     * Simple adapter for filter items.
     */
    class FilterAdapter extends ArrayAdapter<FilterOption> {
        /**
         * This is the deepest option level in the loaded page. A value of 0 means the page has no
         * levels, so no option is drawn as a section header.
         */
        private int maxLevel = 0;

        public FilterAdapter(List<FilterOption> list) {
            super(getActivity(), R.layout.row_filter, R.id.filterName, list);
        }

        public void setMaxLevel(int level) {
            maxLevel = level;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterOption opt = getItem(position);
            // convertView is never reused, so each call inflates a fresh row in the layout the
            // option needs.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View row;

            // Some items only exist to be section headers. If no filter level
            // was set (i.e. a plain list), then display the item regardless.
            if (opt.getLevel() == 0 && maxLevel != 0) {
                // For example, with maxLevel 2 an option at level 0 gets the header layout and one
                // at level 1 gets a normal row; with maxLevel 0 both get normal rows. The header
                // layout must also contain a filterName view, since the label is set on it below.
                row = inflater.inflate(R.layout.row_filter_section, null, false);
            } else {
                row = inflater.inflate(R.layout.row_filter, null, false);

                ImageView icon = (ImageView) row.findViewById(R.id.filterImageView);

                // Load icon, if it exists.
                if (opt.getIcon() != null) {
                    Resources resources = getResources();
                    // The icon string is looked up as the name of a drawable resource in the app's
                    // package. getIdentifier returns 0 when no such drawable exists, and the icon
                    // is then hidden.
                    int id = resources.getIdentifier(opt.getIcon(), "drawable", getActivity().getPackageName());

                    if (id != 0) {
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), id);
                        icon.setImageDrawable(drawable);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            TextView label = (TextView) row.findViewById(R.id.filterName);
            label.setText(opt.getLabel());

            return row;
        }
    }

    /**
     * AsyncTask for fetching filter topics for a given section.
     */
    static class FilterTask extends JsonFetchTask {
        private String topic;
        private String urlTemplate = "https://phone-app.example/api/phone/1.0/filters.%s.expected.json";

        public FilterTask(Context ctx, JsonLoadCallback cb, String topic) {
            super(ctx, cb);
            this.topic = topic;
        }

        @Override
        protected String buildUrl() {
            // buildUrl and getPageUrlFormat return the same address, with the topic key filled
            // into %s, so the URL does not vary by page.
            return String.format(urlTemplate, topic);
        }

        @Override
        protected String getPageUrlFormat() {
            return String.format(urlTemplate, topic);
        }
    }
}
