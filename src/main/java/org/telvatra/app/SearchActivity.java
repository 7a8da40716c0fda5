/*
 * Search screen that links SearchFragment's result tabs with a WebBrowserFragment. The search
 * callbacks toggle the visibility of the results container. A chosen result hides the results and
 * loads its URL in the browser.
 */
package org.telvatra.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import org.telvatra.app.model.SearchResult;

/**
 * Search screen: the result tabs of SearchFragment over a browser that opens the chosen result.
 */
public class SearchActivity extends BaseActivity
        implements SearchFragment.SearchStateListener, SearchResultsFragment.OnResultSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupActionBar();
    }

    private WebBrowserFragment getBrowserFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The browser is looked up by its layout id on each call. The cast requires that slot to
        // hold a WebBrowserFragment.
        return (WebBrowserFragment) fm.findFragmentById(R.id.web_browser_fragment);
    }

    private void setResultsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden results give up their space in the layout.
        findViewById(R.id.search_fragment).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSearchResults() {
        setResultsVisible(true);
    }

    @Override
    public void hideSearchResults() {
        setResultsVisible(false);
    }

    @Override
    public void onResultSelected(SearchResult result) {
        // The results are hidden first so the loaded page is not covered.
        hideSearchResults();
        getBrowserFragment().loadUrl(result.getUrl());
    }

    /**
     * Passes whether the browser can go back or forward on to the browser fragment's navigation
     * buttons.
     */
    public void updateNavButtons(boolean backEnabled, boolean forwardEnabled) {
        getBrowserFragment().setNavEnabled(backEnabled, forwardEnabled);
    }
}
