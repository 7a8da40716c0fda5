/*
 * Shows a search box with a dropdown of suggestions above a four-page pager of results tabs, and
 * hands each submitted query to every results page. A background task downloads the full
 * suggestion list once into baseSuggestions. On each keystroke a filter task narrows the current
 * candidate array and hands back a cursor for the dropdown plus the matching list. Submitting,
 * clicking a suggestion or closing the box all go through propagateQuery and submittedQuery. Pages
 * created later by the pager adapter read submittedQuery when they are built, so they start with
 * the current query.
 */
package org.telvatra.app;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.comm.SlidingTabLayout;
import org.telvatra.app.model.ContentFilter;
import org.telvatra.app.util.Logger;

/**
 * Hosts the search box and a four-page pager of SearchResultsFragment tabs (ALL, BLOG, RESEARCH,
 * EXPERTS). Suggestions are fetched once into baseSuggestions and then filtered on every keystroke
 * by FilterSuggestionsTask.
 */
public class SearchFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Tracks in-flight requests by URL: FetchSuggestionsTask starts one in onPreExecute and
     * finishes it in onPostExecute, and onCreate checks it so a fetch already pending for the same
     * URL is not launched again.
     */
    public RequestTracker searchHelper = new RequestTracker();
    /**
     * Pager index, 0 to 3, last asked for through selectTab.
     */
    private int currentTab;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private SearchView searchView;
    private SearchStateListener searchListener;
    /**
     * Text seen by the previous onQueryTextChange call; a shorter new text means characters were
     * deleted, so the narrowed candidates must be widened again.
     */
    private String lastQuery;

    /**
     * Each page field is null until SearchPagerAdapter.getItem builds that page, which is why
     * propagateQuery checks each one before use.
     */
    private SearchResultsFragment allFragment;
    private SearchResultsFragment blogFragment;
    private SearchResultsFragment researchFragment;
    private SearchResultsFragment expertsFragment;
    /**
     * Empty string means no query is active; getItem seeds each newly built page with this value.
     */
    private String submittedQuery = "";
    /**
     * Full downloaded list, sized one longer than the JSON array; the filter loop stops at length
     * - 1, so the final slot is never matched.
     */
    private String[] baseSuggestions;
    /**
     * Candidates the next filter runs against; narrowed to the last matches while typing and reset
     * to a copy of baseSuggestions on deletion or close.
     */
    private String[] suggestions;
    /**
     * Same list and order as the rows of the dropdown cursor, so a row position indexes straight
     * into it.
     */
    private ArrayList<String> suggestionList = new ArrayList<String>();
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * Most recently started filter; kept so it can be cancelled when the text is cleared.
     */
    private FilterSuggestionsTask filterTask;

    public SearchFragment() {
        lastQuery = "";
    }

    /**
     * Must run before tabLayout.setViewPager, which reads titles from the adapter set here.
     */
    protected void setupViews(View parentView) {
        viewPager = (ViewPager) parentView.findViewById(R.id.pager);
        viewPager.setAdapter(new SearchPagerAdapter(getChildFragmentManager()));
        viewPager.setOnPageChangeListener(this);
        // With four pages this keeps every page alive once built, so the page fields keep pointing
        // at live fragments.
        viewPager.setOffscreenPageLimit(4);

        tabLayout = (SlidingTabLayout) parentView.findViewById(R.id.sliding_tabs);
        tabLayout.setBackgroundColor(Color.LTGRAY);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getColor(int position) {
                // Every tab gets the same indicator colour, whatever its position.
                return getResources().getColor(R.color.TAB_ACTIVE_PURPLE_GRADIANT_START);
            }
        });
        tabLayout.setCustomTabView(R.layout.sliding_search_tab_layout, R.id.tab_text_view);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Called on the UI thread from FilterSuggestionsTask.onPostExecute with that task's query,
     * matches and cursor. An empty query with no matches is the cleared-box case and restores the
     * full list; otherwise the matches become the new candidates, so typing "ca" then "cat"
     * searches "cat" only among the "ca" hits.
     */
    private void updateSuggestions(String query, ArrayList<String> matches,
                                   MatrixCursor cursor) {
        if (matches.size() == 0 && query.length() == 0) {
            suggestions = baseSuggestions.clone();
        } else {
            // toArray into an array one longer than the list writes the items and leaves a
            // trailing null, keeping the same extra last slot as baseSuggestions. When nothing
            // matched this gives a one-slot array, so further typing finds nothing until the text
            // is shortened.
            suggestions = matches.toArray(new String[matches.size() + 1]);
        }
        suggestionList = matches;

        suggestionAdapter.changeCursor(cursor);
    }

    /**
     * Fills slots 0 to n-1 from the JSON strings, so for a non-empty array the first assignment is
     * overwritten and the extra final slot stays null. Throws JSONException if an entry cannot be
     * read as a string.
     */
    public void setSuggestions(JSONArray json) throws JSONException {
        baseSuggestions = new String[json.length() + 1];

        baseSuggestions[0] = BaseColumns._ID;
        for (int i = 0; i < json.length(); i++) {
            baseSuggestions[i] = json.getString(i);
        }

        // A copy, so narrowing suggestions while typing never alters the full list.
        suggestions = baseSuggestions.clone();
    }

    public void showSuggestionsError(String url) {
        searchHelper.finishRequest(url);
        searchHelper.showErrorDialog(getActivity());
    }

    /**
     * Positions 0, 1 and 2 select the same page, 4 selects the last page (index 3), and every
     * other value selects page 0.
     */
    public void selectTab(int position) {
        switch (position) {
            case 0:
            default:
                currentTab = 0;
                break;
            case 1:
                currentTab = 1;
                break;
            case 2:
                currentTab = 2;
                break;
            case 4:
                currentTab = 3;
                break;
        }

        // Before onCreateView has run there is no pager; only currentTab is recorded and nothing
        // applies it later.
        if (viewPager != null) {
            viewPager.setCurrentItem(currentTab);
        }
    }

    public void finishSuggestionsRequest(String url) {
        searchHelper.finishRequest(url);
    }

    public void startSuggestionsRequest(String url) {
        searchHelper.startRequest(url);
    }

    /**
     * Requires onCreateOptionsMenu to have run, since searchView is dereferenced unguarded. Pages
     * not built yet are skipped here and pick up the query from submittedQuery in getItem.
     */
    public void propagateQuery(String query) {
        // Passing false only fills the text without submitting, so onQueryTextSubmit is not
        // re-entered. The text change still fires onQueryTextChange.
        searchView.setQuery(query, false);

        if (allFragment != null) {
            allFragment.setQuery(query);
        }
        if (blogFragment != null) {
            blogFragment.setQuery(query);
        }
        if (researchFragment != null) {
            researchFragment.setQuery(query);
        }
        if (expertsFragment != null) {
            expertsFragment.setQuery(query);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, searchListener stays null, and the
        // query and close listeners call it unguarded.
        if (activity instanceof SearchStateListener) {
            this.searchListener = (SearchStateListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Populate suggestions array
        FetchSuggestionsTask task = new FetchSuggestionsTask(this);
        // The nested class's private getSuggestionsUrl is reachable here because Java lets an
        // outer class use a nested class's private members.
        if (!searchHelper.isPending(task.getSuggestionsUrl())) {
            task.execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_display_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search");

        // Custom code to modify background color on search view
        int searchFrameId = searchView.getContext().getResources()
                .getIdentifier("android:id/submit_area", null, null);
        // The id is looked up by name at runtime, and the cast assumes the view exists and is a
        // LinearLayout.
        LinearLayout searchFrameTemplate = (LinearLayout) searchView.findViewById(searchFrameId);
        searchFrameTemplate.setBackgroundColor(getResources().getColor(android.R.color
                .transparent));

        // Setup list adapter
        String[] from = {"search_terms"};
        int[] to = {android.R.id.text1};

        // "search_terms" must match the column name of the MatrixCursor built by
        // FilterSuggestionsTask; the cursor starts null and is supplied later through
        // changeCursor.
        suggestionAdapter = new SimpleCursorAdapter(getActivity(), android.R
                .layout.simple_dropdown_item_1line, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context
                .SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Replace search panel background
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchViewPlate = searchView.findViewById(searchPlateId);
        searchViewPlate.setBackgroundResource(R.drawable.textfield_searchview_holo_light);

        // Setup Listeners
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every edit, including edits from propagateQuery. Results show whenever
                // text is present and hide when it is empty.
                if (TextUtils.isEmpty(newText)) {
                    searchListener.hideSearchResults();
                } else {
                    searchListener.showSearchResults();
                }
                // Widening on deletion: after "cat" narrowed the candidates, deleting to "ca"
                // restarts from the full list. baseSuggestions is null until the fetch succeeds.
                if (newText.length() < lastQuery.length() && baseSuggestions != null) {
                    suggestions = baseSuggestions.clone();
                }
                // Cancels the running filter and blanks the dropdown at once. The task started
                // below with empty text adds no rows, and its onPostExecute then restores
                // suggestions from baseSuggestions.
                if (newText.length() == 0) {
                    if (filterTask != null) {
                        filterTask.cancel(true);
                    }
                    suggestionAdapter.changeCursor(new MatrixCursor(new String[]{BaseColumns._ID,
                            "search_terms"}));
                }

                // Before the suggestion download completes, suggestions is null and no filtering
                // happens.
                if (suggestions != null) {
                    filterTask = new FilterSuggestionsTask(SearchFragment.this, newText,
                            suggestions);
                    filterTask.execute();
                }
                lastQuery = newText;

                // Returning false lets the SearchView apply its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Stored first, because propagateQuery pushes it to built pages while getItem
                // reads the field for pages built later.
                submittedQuery = query;
                propagateQuery(submittedQuery);

                // Dropping focus hides the keyboard and suggestion list after a submit.
                searchView.clearFocus();
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing restores the full candidate list, pushes an empty query to the tabs only
                // when a query had been submitted, and hides the results.
                if (baseSuggestions != null) {
                    suggestions = baseSuggestions.clone();
                }

                if (!submittedQuery.equals("")) {
                    submittedQuery = "";
                    propagateQuery(submittedQuery);
                }

                searchListener.hideSearchResults();

                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            // Position i is a row of the cursor from FilterSuggestionsTask, whose rows follow the
            // order of the matches list that updateSuggestions stored as suggestionList, so
            // suggestionList.get(i) is the clicked text.
            @Override
            public boolean onSuggestionClick(int i) {
                // Use the clicked suggestion as the submitted query
                submittedQuery = suggestionList.get(i);
                searchView.setQuery(submittedQuery, false);

                propagateQuery(submittedQuery);
                searchView.clearFocus();

                return false;
            }
        });

        searchView.setFocusable(true);
        // Expands the box to its text-field form, then clears focus so the field does not grab
        // input as the menu is built.
        searchView.setIconified(false);
        searchView.clearFocus();

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                CharSequence query = searchView.getQuery();
                // Returning to a field that already holds text brings the results back; empty text
                // leaves them hidden.
                if (hasFocus && !TextUtils.isEmpty(query)) {
                    searchListener.showSearchResults();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews(view);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSelected(int position) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button acts as back; other items go to the default handling.
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Implemented by the host activity to show or hide the results area as the search text
     * changes.
     */
    public static interface SearchStateListener {
        public void showSearchResults();

        public void hideSearchResults();
    }

    /**
     * Builds the four result pages. The order of cases here and in getPageTitle must stay in step
     * with selectTab's indexes.
     */
    private class SearchPagerAdapter extends FragmentStatePagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return 4;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Fragment getItem(int i) {
            // Each call also stores the new page in the outer field, so propagateQuery reaches it;
            // an index outside 0 to 3 returns null.
            Fragment fragment = null;
            switch (i) {
                case 0:
                    SearchFragment.this.allFragment = SearchResultsFragment.newInstance(ContentFilter.ALL);
                    // Seeds the page with the query submitted so far, because it may be built
                    // after the submit.
                    SearchFragment.this.allFragment.setQuery(submittedQuery);

                    fragment = SearchFragment.this.allFragment;
                    break;
                case 1:
                    SearchFragment.this.blogFragment = SearchResultsFragment.newInstance(ContentFilter.BLOG);
                    SearchFragment.this.blogFragment.setQuery(submittedQuery);

                    fragment = SearchFragment.this.blogFragment;
                    break;
                case 2:
                    SearchFragment.this.researchFragment = SearchResultsFragment.newInstance(ContentFilter.RESEARCH);
                    SearchFragment.this.researchFragment.setQuery(submittedQuery);

                    fragment = SearchFragment.this.researchFragment;
                    break;
                case 3:
                    SearchFragment.this.expertsFragment = SearchResultsFragment.newInstance(ContentFilter.EXPERTS);
                    SearchFragment.this.expertsFragment.setQuery(submittedQuery);

                    fragment = SearchFragment.this.expertsFragment;
                    break;
            }

            return fragment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Labels follow the same index order as getItem; an index outside 0 to 3 gets an empty
            // title.
            String title = "";
            switch (position) {
                case 0:
                    title = "ALL";
                    break;
                case 1:
                    title = "BLOG";
                    break;
                case 2:
                    title = "RESEARCH";
                    break;
                case 3:
                    title = "EXPERTS";
                    break;
                default:
                    break;
            }


            return title;
        }
    }

    /**
     * Downloads the suggestion JSON on a background thread and hands it to the owning fragment on
     * the UI thread. hasError and errorMessage carry the outcome from doInBackground to
     * onPostExecute.
     */
    static class FetchSuggestionsTask extends AsyncTask<Void, Void, JSONArray> {

        private static final String TAG = AsyncTask.class.getSimpleName();
        /**
         * Captured at construction, and the constructor also calls owner.getActivity() for the
         * tracker.
         */
        private SearchFragment owner;
        private AnalyticsTracker tracker;
        /**
         * Set by setError; any set value sends onPostExecute down the error path, whatever
         * doInBackground returned.
         */
        private boolean hasError = false;
        private String errorMessage = "Unknown";

        public FetchSuggestionsTask(SearchFragment owner) {
            this.owner = owner;
            tracker = new AnalyticsTracker(owner.getActivity());
        }

        /**
         * The same string is the request target and the key for RequestTracker start, finish and
         * pending checks, so they must stay identical.
         */
        private String getSuggestionsUrl() {
            return "https://phone-app.publisher.example/api/phone/1.0/searchSuggestions.json";
        }

        /**
         * Reads the response body into a UTF-8 string. Returns an empty string if reading fails.
         *
         * @param length  Expected content length.
         * @param network Stream from server.
         */
        private String readResponse(long length, InputStream network) {
            // The length argument is not read; the buffer grows as needed. The stream is closed in
            // every case by the finally block.
            byte[] b = new byte[1024];
            int amountRead;

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

            try {
                while ((amountRead = network.read(b)) != -1) {
                    buffer.write(b, 0, amountRead);

                    publishProgress();
                }

                byte[] data = buffer.toByteArray();
                // Decodes all collected bytes at once, so a multi-byte character split across two
                // 1024-byte reads is still decoded intact.
                return new String(data, "UTF8");
            } catch (IOException e) {
                Logger.warn(TAG, "Error downloading file", e);
            } finally {
                closeQuietly(network);
            }

            // An empty result then fails JSON parsing in doInBackground, which records the error.
            return "";
        }

        /**
         * Null-tolerant close whose failure is only logged, so it can run from finally blocks and
         * error paths.
         */
        private void closeQuietly(InputStream network) {
            if (network == null) {
                return;
            }

            try {
                network.close();
            } catch (IOException e) {
                Logger.error(TAG, "Error closing input stream", e);
            }
        }

        /**
         * Sets the error flag and message.
         */
        private void setError(String msg) {
            hasError = true;
            errorMessage = msg;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected JSONArray doInBackground(Void... voids) {
            // Runs off the UI thread. Returns null whenever an error was recorded, and the
            // JSONArray otherwise.
            Request.Builder builder = new Request.Builder();
            builder.url(getSuggestionsUrl());
            builder.get();
            Request request = builder.build();

            String body = null;
            JSONArray suggestions = null;
            Response response = null;

            InputStream network;
            long contentLength;

            try {
                tracker.trackPage(getSuggestionsUrl());
                // A blocking call, allowed here because doInBackground runs on a worker thread.
                response = RandApp.getInstance().getHttpClient().newCall(request).execute();
                network = response.body().byteStream();
                int statusCode = response.code();
                // Any status from 400 through 599 counts as failure, for example 404 / 100 == 4.
                // The body is closed unread in that case.
                if (statusCode / 100 == 4 || statusCode / 100 == 5) {
                    Logger.debug(TAG, "Http Status Code: " + statusCode + " for " +
                            "request " + getSuggestionsUrl());
                    setError("An error was encountered retrieving data from the server.");
                    closeQuietly(network);
                    return suggestions;
                }

                long reportedLength = response.body().contentLength();
                Logger.info(TAG, "Content length: " + reportedLength);
                // An unknown length is reported as -1 and replaced by 1024; the value only feeds
                // readResponse, which does not use it.
                contentLength = reportedLength != -1 ? reportedLength : 1024;

            } catch (IOException e) {
                Logger.warn(TAG, "Error creating URL Connection", e);
                setError(e.getMessage());
                return suggestions;
            }

            // Reached only on a non-error status with the stream open; readResponse closes it.
            body = readResponse(contentLength, network);

            try {
                // A body that is not a JSON array, including the empty string from a failed read,
                // throws here and is recorded through setError.
                suggestions = new JSONArray(body);
            } catch (JSONException e) {
                Logger.warn(TAG, "Data retrieved was not valid JSON", e);
                setError(e.getMessage());
            }

            tracker.trackPageFinished(getSuggestionsUrl());

            // Guarantees a null result always carries an error message, so onPostExecute cannot
            // install a null list.
            if (suggestions == null && !hasError) {
                setError("Unknown Error Encountered");
            }

            return suggestions;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the request is marked pending before
            // any network work.
            owner.startSuggestionsRequest(getSuggestionsUrl());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(JSONArray suggestions) {
            // Runs on the UI thread. The error path records the failing URL, then
            // showSuggestionsError finishes the request and shows the error dialog. The success path finishes the
            // request and installs the list.
            if (hasError) {
                tracker.trackFailingUrl(getSuggestionsUrl(), errorMessage);

                // Both paths skip the fragment when owner is null and only the tracking happens.
                if (owner != null) {
                    owner.showSuggestionsError(getSuggestionsUrl());
                }

            } else {
                if (owner != null) {
                    owner.finishSuggestionsRequest(getSuggestionsUrl());

                    try {
                        // setSuggestions can throw JSONException while reading entries; it is
                        // printed, and suggestions stay unset, so typing does no filtering.
                        owner.setSuggestions(suggestions);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Filters the candidate array against one query off the UI thread and returns the matches
     * twice: as a list, and as a two-column cursor for the dropdown adapter.
     */
    public static class FilterSuggestionsTask extends AsyncTask<Void, Void, Boolean> {

        String[] candidates;
        ArrayList<String> matches;
        MatrixCursor resultCursor;
        String query;
        SearchFragment owner;

        public FilterSuggestionsTask(SearchFragment owner, String query, String[] candidates) {
            this.owner = owner;
            this.query = query;
            this.candidates = candidates;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before doInBackground; every return path leaves them valid,
            // if empty, for onPostExecute.
            resultCursor = new MatrixCursor(new String[]{BaseColumns._ID, "search_terms"});
            matches = new ArrayList<String>();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Empty or whitespace-only text skips matching, leaving an empty cursor and list,
            // which updateSuggestions treats as a reset when the text is empty.
            if (!TextUtils.isEmpty(query) && TextUtils.getTrimmedLength(query) > 0) {
                // Stops one short of the end, so the trailing slot that the suggestion arrays
                // always carry is never matched.
                for (int i = 0; i < candidates.length - 1; i++) {
                    if (isCancelled()) {
                        return true;
                    }

                    // Strips accents from the query, so "café" becomes "cafe" and matches a
                    // candidate written without the accent.
                    String normalizedText = Normalizer.normalize(query, Normalizer.Form.NFD);
                    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
                    normalizedText = pattern.matcher(normalizedText).replaceAll("");

                    // Case-insensitive substring test: "Cafe" matches "cafe" and also "Decaf
                    // Coffee".
                    if (candidates[i].toLowerCase().contains(normalizedText.toLowerCase())) {
                        matches.add(candidates[i]);
                    }
                }

                // Orders matches by where the query first appears in each, so for "ca" the string
                // "cat" (index 0) comes before "bobcat" (index 3); equal positions keep their list
                // order, since Collections.sort is stable.
                Collections.sort(matches, new Comparator<String>() {
                    @Override
                    public int compare(String nextString, String previousString) {
                        String loweredQuery = query.toLowerCase();

                        nextString = nextString.toLowerCase();
                        previousString = previousString.toLowerCase();

                        if (nextString.indexOf(loweredQuery) < previousString.indexOf(loweredQuery)) {
                            return -1;
                        } else if (nextString.indexOf(loweredQuery) == previousString.indexOf(loweredQuery)) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });

                // Row ids are list positions, which keeps cursor position and suggestionList index
                // equal for onSuggestionClick.
                for (int i = 0; i < matches.size(); i++) {
                    resultCursor.addRow(new Object[]{i, matches.get(i)});
                }
            }

            // false means the run finished, so onPostExecute applies it; true is returned only on
            // the cancelled path.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean cancelled) {
            super.onPostExecute(cancelled);
            // Only a finished run updates the fragment, and the owner is used unguarded here.
            if (!cancelled) {
                owner.updateSuggestions(query, matches, resultCursor);
            }
        }
    }
}
