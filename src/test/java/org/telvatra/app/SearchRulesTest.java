/*
 * Checks the search logic without any screen: the suggestion filter task, search URL building,
 * result-page parsing and a result tab's page bookkeeping. Each part is called directly with fixed
 * inputs. RobolectricTestRunner supplies the Android classes these parts use, such as the cursor
 * the filter task fills.
 */
package org.telvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvatra.app.model.SearchResult;
import org.telvatra.app.model.SearchResultPage;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /**
     * Copies the candidates into an array one slot longer, leaving the last slot null. It then
     * runs onPreExecute and doInBackground on the test thread, expects false back, and checks that
     * the cursor has one row per match.
     */
    private static List<String> matches(String query, String... candidates) {
        String[] withSlot = new String[candidates.length + 1];
        System.arraycopy(candidates, 0, withSlot, 0, candidates.length);
        SearchFragment.FilterSuggestionsTask task = new SearchFragment.FilterSuggestionsTask(null, query, withSlot);
        task.onPreExecute();
        assertFalse(task.doInBackground());
        assertEquals(task.matches.size(), task.resultCursor.getCount());
        return task.matches;
    }

    @Test
    public void suggestionsMatchWithoutCaseOrTheQuerysAccentsAndSortByWhereTheMatchStarts() {
        // "EC" starts at index 0 in Economics and at index 2 in Tech, so Economics comes first;
        // Budget has no match.
        assertEquals(List.of("Economics", "Tech"), matches("EC", "Tech", "Economics", "Budget"));
        // Accents are stripped from the query only, so "résumé" finds "Resume tips" but not
        // "Résumé rules".
        assertEquals(List.of("Resume tips"), matches("résumé", "Résumé rules", "Resume tips"));
        // A query of spaces alone matches nothing.
        assertEquals(List.of(), matches("   ", "Tech", "Economics"));
    }

    @Test
    public void searchUrlsEncodeTheQueryAndKeepThePageAndType() {
        SearchResultsFragment.SearchTask task = new SearchResultsFragment.SearchTask(null, null, 2, "climate & policy", "blog", null);
        // The query is form-encoded: spaces become "+" and "&" becomes "%26". The page and type
        // follow, with filter[] left unencoded.
        assertEquals("https://search.research.example/app/?query=climate+%26+policy&page=2&filter[]=blog", task.getUrl());
    }

    private static String result(String title) {
        return "{\"title\":\"" + title + "\",\"url\":\"u\",\"contentType\":\"blog\",\"date\":\"d\"}";
    }

    @Test
    public void resultPagesKeepOrderAndTheResultsReadBeforeABrokenOne() throws Exception {
        // The third result has no url. Parsing stops there, so "c" after it is dropped and only 2
        // results remain.
        SearchResultPage page = new SearchResultPage(new JSONObject("{\"meta\":{\"pageNumber\":3,\"totalPages\":4},"
                + "\"results\":[" + result("a") + "," + result("b") + ",{\"title\":\"no url\"}," + result("c") + "]}"));
        assertEquals(3, page.getPageNumber());
        assertEquals(2, page.getResults().size());
        assertEquals("a", page.getResults().get(0).getTitle());
        // The content type is upper-cased, so "blog" reads "BLOG".
        assertEquals("BLOG", page.getResults().get(1).getContentType());
    }

    @Test
    public void resultTabsAskForTheNextPageWhilePagesRemain() throws Exception {
        SearchResultsFragment tab = SearchResultsFragment.newInstance(org.telvatra.app.model.ContentFilter.BLOG);
        // A new tab holds no pages, so it asks for page 1 and reports that more remain.
        assertEquals(1, tab.nextPageNumber());
        assertTrue(tab.hasMorePages());
        for (int number = 1; number <= 2; number++) {
            // Pages 1 and 2 of 2 go straight into the map, and the next page becomes 3, one past
            // the highest page held.
            tab.pages.put(number, new SearchResultPage(new JSONObject("{\"meta\":{\"pageNumber\":" + number
                    + ",\"totalPages\":2},\"results\":[" + result("p" + number) + "]}")));
        }
        assertEquals(3, tab.nextPageNumber());
        List<String> titles = new ArrayList<>();
        // collectItems returns the results in page order, p1 then p2.
        for (SearchResult result : tab.collectItems(tab.pages)) {
            titles.add(result.getTitle());
        }
        assertEquals(List.of("p1", "p2"), titles);
    }
}
