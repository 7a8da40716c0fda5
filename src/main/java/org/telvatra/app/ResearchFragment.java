/*
 * Shows research topics in a sectioned list fed by one JSON request. loadTopics starts an
 * ApiRequestTask unless the RequestTracker already has that URL pending. The load callbacks record
 * start and finish with the tracker and toggle the progress bar. onJsonReceived builds a
 * ResearchTopics and fills the adapter in either featured-only or all-topics mode. On phones two
 * buttons switch the mode, which is saved to the activity's preferences when the view is destroyed
 * and read back when it is created. On tablets the buttons are hidden, the mode is fixed to all
 * topics, and a clicked topic is shown in a child TopicsListFragment instead of a new
 * ResearchActivity.
 */
package org.telvatra.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.json.JSONObject;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.comm.ApiRequestTask;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.model.ResearchHeader;
import org.telvatra.app.model.ResearchTopics;
import org.telvatra.app.util.Logger;
import org.telvatra.app.util.PrefsHelper;

public class ResearchFragment extends BaseFragment implements JsonLoadCallback, View.OnClickListener {
    private static final String TAG = ResearchFragment.class.getName();
    private ProgressBar progressBar;
    /**
     * Only the exact string "all topics" selects the full list; any other value, including one
     * read from preferences, acts as research-areas mode.
     */
    private String selectedMode = "research areas";
    /**
     * Null until the first non-empty response and again after reset; onClick and the adapter's
     * section methods check for null before using it.
     */
    private ResearchTopics topics;
    private TopicsListFragment topicsFragment;
    /**
     * Boxed; it is set in onViewCreated and unboxed by showTopicsWithAreas, so it must be set
     * before a response is shown in all-topics mode.
     */
    private Boolean isTablet;

    /**
     * Keyed by request URL; onLoadStarted and the finish and error callbacks keep it current, so
     * loadTopics can skip a duplicate request.
     */
    public RequestTracker loadTracker = new RequestTracker();

    public static ResearchFragment newInstance(FilterOption filter) {
        ResearchFragment frag = new ResearchFragment();

        Bundle args = new Bundle();
        args.putParcelable("arg_filter", filter);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The filter's display code becomes the URL suffix, so filtered and unfiltered lists give
     * different URLs and are tracked separately. Calling this twice before a response arrives
     * starts only one task.
     */
    private void loadTopics() {
        ApiRequestTask.Builder builder = ApiRequestTask.newBuilder(getActivity(), this, "researchTopics");
        builder.setProgressBar(progressBar);
        builder.setNewest(false);
        if (filter != null) {
            builder.setSuffix(filter.getDisplayCode());
        }

        ApiRequestTask task = builder.build();
        if (!loadTracker.isPending(task.buildUrl())) {
            task.execute();
        }
    }

    @Override
    public void onItemClicked(AbsListView l, View v, int position, long id) {
        super.onItemClicked(l, v, position, id);

        // On tablets the header goes to the side pane; on phones ResearchActivity opens with the
        // header's URL as data, its title and the current filter.
        ResearchHeader selected = (ResearchHeader) l.getItemAtPosition(position);

        if (topicsFragment != null) {
            topicsFragment.showHeader(selected);
        } else {
            Intent intent = new Intent(getActivity(), ResearchActivity.class);
            intent.setData(Uri.parse(selected.getUrl()));
            intent.putExtra("topicTitle", selected.getTitle());
            if (filter != null) {
                intent.putExtra("arg_filter", filter);
            }
            startActivity(intent);
        }

        // Logged in both branches, after the navigation has been started.
        AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
        tracker.trackResearchTopic(selected.getTitle());
    }

    @Override
    public void onJsonReceived(JSONObject root) {
        // An empty object counts as no results; the dialog is shown, and the current topics and
        // list are left as they were.
        if (root.length() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.error)
                    .setMessage(R.string.no_match_results)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        topics = new ResearchTopics(root);

        // The saved mode decides the layout, so after a reload the list comes back in the mode the
        // user last chose.
        if (selectedMode.equals("all topics")) {
            showTopicsWithAreas(topics);
        } else {
            showFeaturedTopics(topics);
        }
    }

    /**
     * On tablets the featured research areas go first, so getView puts the research-areas label on
     * row 0; on phones this mode lists only the topics.
     */
    public void showTopicsWithAreas(ResearchTopics topics) {
        ResearchAdapter adapter = (ResearchAdapter) getListAdapter();
        adapter.clear();
        if (isTablet) {
            // Only include this group on tablets
            adapter.addAll(topics.getFeaturedTopics());
        }
        adapter.addAll(topics.getAllTopics());
    }

    @Override
    public void reset() {
        // Clearing topics makes onClick ignore the mode buttons until the new response arrives.
        topics = null;
        ((ResearchAdapter) getListAdapter()).clear();
        ((ResearchAdapter) getListAdapter()).notifyDataSetChanged();
        loadTopics();
        reloadList();

        // On tablets the side pane is reset together with the list.
        if (topicsFragment != null) {
            topicsFragment.reset();
        }
    }

    @Override
    public void onLoadError(String uri) {
        loadTracker.finishRequest(uri);
        loadTracker.showErrorDialog(getActivity());
        progressBar.setVisibility(View.GONE);
    }

    public void showFeaturedTopics(ResearchTopics topics) {
        ResearchAdapter adapter = (ResearchAdapter) getListAdapter();
        adapter.clear();
        adapter.addAll(topics.getFeaturedTopics());
    }

    @Override
    public void onLoadFinished(String uri) {
        loadTracker.finishRequest(uri);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStarted(String uri) {
        loadTracker.startRequest(uri);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The section index lookups delegate to the loaded ResearchTopics and fall back to position 0,
     * or to no sections, while it is null.
     */
    class ResearchAdapter extends ArrayAdapter<ResearchHeader> implements SectionIndexer {

        public ResearchAdapter() {
            super(getActivity(), R.layout.researchtopic_list_row, R.id.title);
        }

        @Override
        public int getPositionForSection(int section) {
            return (topics == null) ? 0 : topics.getSectionIndex(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return (topics == null) ? 0 : topics.getPositionOffset(position);
        }

        @Override
        public Object[] getSections() {
            return (topics == null) ? null : topics.getCategoryNamesArray();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Headers come from comparing neighbouring rows. A research-area row is labelled only
            // at position 0. A topic row shows its upper-cased first letter when that letter
            // differs from the previous row's. For Algae, Apples, Bees the labels are A, none, B.
            // The comparison is case-sensitive, so apple after Avocado gets a second A header, and
            // every title must be non-empty.
            ResearchHeader item = getItem(position);
            View row = super.getView(position, convertView, parent);

            TextView sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);
            if (item.isResearchArea()) {
                if (position != 0) {
                    sectionTitle.setText("");
                    sectionTitle.setVisibility(View.GONE);
                } else {
                    sectionTitle.setText(getString(R.string.label_researchAreas));
                    sectionTitle.setVisibility(View.VISIBLE);
                }
            } else {
                if (position != 0) {
                    ResearchHeader previousResearch = getItem(position - 1);
                    if (previousResearch != null) {
                        char previous = previousResearch.getTitle().charAt(0);
                        char current = item.getTitle().charAt(0);
                        if (previous != current) {
                            String text = item.getTitle();
                            sectionTitle.setText(text.substring(0, 1).toUpperCase());
                            sectionTitle.setVisibility(View.VISIBLE);
                        } else {
                            sectionTitle.setText("");
                            sectionTitle.setVisibility(View.GONE);
                        }
                    } else {
                        sectionTitle.setText("");
                        sectionTitle.setVisibility(View.GONE);
                    }
                } else {
                    String text = item.getTitle();
                    sectionTitle.setText(text.substring(0, 1).toUpperCase());
                    sectionTitle.setVisibility(View.VISIBLE);
                }
            }

            TextView title = (TextView) row.findViewById(R.id.title);
            title.setText(item.getTitle());

            return row;
        }
    }

    /**
     * Buttons are looked up through the activity, so this needs the fragment's view attached; the
     * chosen button gets the active colour and the other the inactive one.
     */
    public void updateModeButtons(String currentMode) {

        int activeId = (currentMode.equals("all topics")) ? R.id.allTopicsButton : R.id.researchAreasButton;

        View areasButton = getActivity().findViewById(R.id.researchAreasButton);
        View topicsButton = getActivity().findViewById(R.id.allTopicsButton);

        int colorInactive = getResources().getColor(R.color.BUTTON_INACTIVE_BLUE);
        int colorActive = getResources().getColor(R.color.BUTTON_ACTIVE_BLUE);

        if (activeId == R.id.allTopicsButton) {
            topicsButton.setBackgroundColor(colorActive);
            areasButton.setBackgroundColor(colorInactive);
        } else if (activeId == R.id.researchAreasButton) {
            areasButton.setBackgroundColor(colorActive);
            topicsButton.setBackgroundColor(colorInactive);
        }
    }

    /**
     * Ignored until topics have loaded. Any clicked view other than the areas button switches to
     * all topics, but the list is redrawn only for the two known button ids.
     */
    @Override
    public void onClick(View v) {

        if (topics == null) {
            return;
        }

        AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
        int clickId = v.getId();
        if (clickId == R.id.researchAreasButton) {
            selectedMode = "research areas";
            tracker.trackSectionSelected(0);
        } else {
            selectedMode = "all topics";
            tracker.trackSectionSelected(1);
        }

        updateModeButtons(selectedMode);
        if (clickId == R.id.researchAreasButton) {
            showFeaturedTopics(topics);
        } else if (clickId == R.id.allTopicsButton) {
            showTopicsWithAreas(topics);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // Both buttons send clicks to this fragment's onClick.
        View view = inflater.inflate(R.layout.fragment_research, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.list_download_progress_bar);

        Button areasButton = (Button) view.findViewById(R.id.researchAreasButton);
        areasButton.setOnClickListener(this);
        Button topicsButton = (Button) view.findViewById(R.id.allTopicsButton);
        topicsButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        Logger.info(TAG, "onDestroyView");
        // Persist the current state of the research button selection.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        PrefsHelper helper = new PrefsHelper();
        helper.putString(prefs, "selectedResearchButton", selectedMode);
        super.onDestroyView();
    }

    /**
     * Order matters. The saved mode is restored and drawn, the adapter exists before loadTopics
     * can deliver into it, and isTablet is read last. On a tablet the mode is then overwritten
     * with all topics, and that value is what onDestroyView saves.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.info(TAG, "onViewCreated");

        // Restore the state of the research button selection
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        PrefsHelper helper = new PrefsHelper();
        selectedMode = helper.getString(prefs, "selectedResearchButton", "research areas");
        updateModeButtons(selectedMode);

        // A retained fragment keeps its adapter across view rebuilds, so rows already loaded are
        // not thrown away.
        if (getListAdapter() == null) {
            setAdapter(new ResearchAdapter());
        }

        // Fetches only when nothing is loaded; a rebuilt view with topics in memory reuses them.
        if (topics == null) {
            loadTopics();
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // A rebuilt view reuses the pane that the child fragment manager still holds.
            topicsFragment = (TopicsListFragment) getChildFragmentManager().findFragmentById(R.id.researchList);
            // A new pane is created and added only when none is registered, carrying the filter
            // when one is set.
            if (topicsFragment == null) {
                if (filter != null) {
                    topicsFragment = TopicsListFragment.newInstance(filter);
                } else {
                    topicsFragment = new TopicsListFragment();
                }

                getChildFragmentManager().beginTransaction().add(R.id.researchList, topicsFragment).commit();
            }

            // Tablets always show all topics and hide the mode buttons
            selectedMode = "all topics";
            view.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
        }
    }
}
