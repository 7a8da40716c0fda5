/*
 * Runs the search activity end to end against the content server. The activity is opened from the
 * main menu and fetches suggestions once, then filters them as the text changes. A query fills
 * four result tabs (all, blog, research and experts) that page, refresh and clear, and answers for
 * a replaced query are dropped. A chosen result opens in an embedded WebView whose back and
 * forward menu items follow its history. Every test but the fetch-failure one calls openSearch
 * first, which sets the activity and searchView fields the helpers read.
 */
package org.telvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telvatra.app.model.SearchResult;

public class SearchTest extends StandInTest {

    private SearchActivity activity;
    private SearchView searchView;

    private void openSearch() throws Exception {
        // Taps, as on a device: a hidden list hands no focus on to the search box.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        start(0);
        shadowOf(main).clickMenuItem(R.id.action_open_search);
        // The intent started by the menu item is used to build SearchActivity, as the system
        // would.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Waits for the suggestion fetch to finish before the box is used.
        Settle.quiet(server);
        searchView = findSearchView(activity.getWindow().getDecorView());
    }

    /** The search box the action bar shows. */
    private static SearchView findSearchView(View view) {
        // Searches depth first and returns the first SearchView met, or null when the tree holds
        // none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private List<String> suggestionsFor(String text) throws Exception {
        // With submit false only the text changes, which runs the suggestion filter and does not
        // run a search.
        searchView.setQuery(text, false);
        Settle.quiet(server);
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        List<String> shown = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column 1 of the suggestions cursor holds the text shown. The loop assumes the cursor
            // starts before its first row.
            shown.add(cursor.getString(1));
        }
        return shown;
    }

    private SearchResultsFragment tab(int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // instantiateItem returns the pager's fragment for that position, creating it if the
        // adapter holds none yet.
        return (SearchResultsFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, position);
    }

    @Test
    public void suggestionsAreFetchedOnceAndFilteredAsTheUserTypes() throws Exception {
        openSearch();
        // Exactly one suggestions request, however often the text changes later.
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("searchSuggestions.json")).count());
        // The first child of sliding_tabs holds the tab views. The third reads RESEARCH, and
        // clicking the fourth moves the pager to index 3.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("RESEARCH", ((TextView) tabs.getChildAt(2)).getText().toString());
        tabs.getChildAt(3).performClick();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // These seven contain "e", ordered by where the match starts.
        assertEquals(List.of("Economy", "Energy prices", "Security", "Resume writing", "Health care",
                "Satellite debris", "Trade routes"), suggestionsFor("e"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_fragment).getVisibility());
        assertEquals(List.of("Economy", "Security"), suggestionsFor("ec"));
        assertEquals(List.of(), suggestionsFor("ecx"));
        // Going back from "ecx" to "ec" brings both matches back, so shortening the text widens
        // the search again.
        assertEquals(List.of("Economy", "Security"), suggestionsFor("ec"));
        // Longer text searches only what matched so far.
        assertEquals(List.of(), suggestionsFor("résumé"));
        // Clearing the text hides the search fragment and resets the filter to the full list,
        // which is why "résumé" now finds a match.
        assertEquals(List.of(), suggestionsFor(""));
        assertEquals(View.GONE, activity.findViewById(R.id.search_fragment).getVisibility());
        assertEquals(List.of("Resume writing"), suggestionsFor("résumé"));
        // Each key searches what the one before matched, its last match included.
        assertEquals("Resume writing", suggestionsFor("t").get(4));
        assertEquals(List.of("Resume writing"), suggestionsFor("ti"));
        assertEquals(List.of("Resume writing"), suggestionsFor("tin"));
    }

    @Test
    public void aFailedSuggestionFetchShowsTheErrorDialog() throws Exception {
        start(0);
        // Stopping the server before SearchActivity is built makes the suggestion fetch fail,
        // which shows the error dialog.
        server.stop();
        Robolectric.buildActivity(SearchActivity.class).setup();
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.error_loading_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aQueryFillsEveryTabWhichPagesAndClears() throws Exception {
        openSearch();
        // With submit true the query runs on every tab.
        searchView.setQuery("satellite", true);
        Settle.until(() -> tab(0).getListAdapter().getCount() == 2 && tab(2).getListAdapter().getCount() == 1);
        for (String type : new String[] {"all", "blog", "research", "experts"}) {
            assertTrue(type, requested("/app/?query=satellite&page=1&filter[]=" + type));
        }
        View row = tab(1).getListAdapter().getView(0, null, tab(1).getListView());
        assertEquals("BLOG", ((TextView) row.findViewById(R.id.content_type)).getText().toString());
        assertEquals("Satellite Debris Rules", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("2026-09-03", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        // The experts tab shows its no-results text, while the all tab, which has rows, keeps it
        // hidden.
        Settle.until(() -> tab(3).getView().findViewById(R.id.no_results_textview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab(0).getView().findViewById(R.id.no_results_textview).getVisibility());

        searchView.setQuery("an", true);
        // "an" fills the all tab with 10 rows from page 1. Selecting row 9 reaches the end and
        // asks for page 2.
        Settle.until(() -> tab(0).getListAdapter().getCount() == 10);
        ListView all = tab(0).getListView();
        all.setSelection(9);
        Settle.until(() -> tab(0).getListAdapter().getCount() > 10);
        assertTrue(requested("/app/?query=an&page=2&filter[]=all"));
        // Both pages held: the end of the list asks for no page 3, and a one-page tab for no page 2.
        Settle.quiet(server);
        all.setSelection(tab(0).getListAdapter().getCount() - 1);
        Settle.quiet(server);
        assertFalse(requested("/app/?query=an&page=3&filter[]=all"));
        assertFalse(requested("/app/?query=an&page=2&filter[]=research"));

        Settle.quiet(server);
        // Clearing after quiet leaves only the refresh's requests, which ask for page 1 of every
        // type again.
        server.requests.clear();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Settle.quiet(server);
        for (String type : new String[] {"all", "blog", "research", "experts"}) {
            assertTrue(type, requested("/app/?query=an&page=1&filter[]=" + type));
        }

        // The framework's close button is found by its resource name and clicked twice; after that
        // both tabs are empty.
        View close = searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null));
        close.performClick();
        close.performClick();
        assertEquals(0, tab(0).getListAdapter().getCount());
        assertEquals(0, tab(2).getListAdapter().getCount());
    }

    @Test
    public void resultsForAQueryChangedWhileTheyLoadedAreDropped() throws Exception {
        openSearch();
        searchView.setQuery("satellite", true);
        // Runs the looper so that the submitted query is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        // The answers for "satellite" arrive once the query is "an".
        while (!requested("/app/?query=satellite&page=1&filter[]=all")) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        searchView.setQuery("an", true);
        Settle.until(() -> requested("/app/?query=an&page=1&filter[]=all"));
        Settle.quiet(server);
        assertEquals(10, tab(0).getListAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            // Every row contains "an", and "satellite" does not, so none of the stale answers
            // reached the tab.
            assertTrue(((SearchResult) tab(0).getListAdapter().getItem(i)).getTitle().toLowerCase().contains("an"));
        }
    }

    @Test
    public void aChosenResultOpensInTheBrowserWhoseButtonsFollowIt() throws Exception {
        openSearch();
        searchView.setQuery("lena", true);
        Settle.until(() -> tab(3).getListAdapter().getCount() == 1);
        ListView experts = tab(3).getListView();
        experts.performItemClick(experts.getAdapter().getView(0, null, experts), 0, 0);
        SearchResult result = (SearchResult) experts.getItemAtPosition(0);

        // Choosing a result hides the search fragment and loads the result's URL in the WebView.
        assertEquals(View.GONE, activity.findViewById(R.id.search_fragment).getVisibility());
        WebView webView = (WebView) activity.findViewById(R.id.web_browser);
        assertEquals(result.getUrl(), shadowOf(webView).getLastLoadedUrl());

        LinkWebViewClient client = (LinkWebViewClient) shadowOf(webView).getWebViewClient();
        shadowOf(webView).setCanGoBack(true);
        // With canGoBack true, a finished page enables Back and leaves Forward disabled.
        client.onPageFinished(webView, result.getUrl());
        assertTrue(menu().findItem(R.id.action_back).isEnabled());
        assertFalse(menu().findItem(R.id.action_forward).isEnabled());
        // The asset error page disables Back even though canGoBack is still true.
        client.onPageFinished(webView, "file:///android_asset/html/error.html");
        assertFalse(menu().findItem(R.id.action_back).isEnabled());
    }
}
