/*
 * Hosts the browser fragment from the layout and forwards the launching intent's extras and data
 * URL to it. The back and forward helpers look the fragment up afresh on each call and do nothing
 * when it is missing.
 */
package org.telvatra.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import org.telvatra.app.model.BlogPost;
import org.telvatra.app.model.BlogPostPage;
import org.telvatra.app.model.FilterOption;

import java.util.ArrayList;
import java.util.Map;

/**
 * Host activity for the WebBrowserFragment.
 */
public class WebBrowserActivity extends BaseActivity {

    /**
     * Looks the fragment up by its layout id each time, so a call with no fragment present is
     * ignored.
     */
    public void setBackEnabled(boolean enabled) {
        final FragmentManager fm = this.getSupportFragmentManager();
        WebBrowserFragment browserFragment = (WebBrowserFragment) fm.findFragmentById(R.id.web_browser_fragment);
        if (browserFragment != null) {
            browserFragment.setBackEnabled(enabled);
        }
    }

    /**
     * Applies the back state, then the forward state, through the two single-direction helpers.
     */
    public void setNavEnabled(boolean backEnabled, boolean forwardEnabled) {
        setBackEnabled(backEnabled);
        setForwardEnabled(forwardEnabled);
    }

    public void setForwardEnabled(boolean enabled) {
        final FragmentManager fm = this.getSupportFragmentManager();
        WebBrowserFragment browserFragment = (WebBrowserFragment) fm.findFragmentById(R.id.web_browser_fragment);
        if (browserFragment != null) {
            browserFragment.setForwardEnabled(enabled);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        setupActionBar();

        Intent intent = getIntent();

        if (intent != null) {
            final FragmentManager fm = this.getSupportFragmentManager();
            WebBrowserFragment browserFragment = (WebBrowserFragment) fm.findFragmentById(R.id.web_browser_fragment);

            // Blog navigation is configured only when all three extras are present;
            // browserFragment is used without a null check.
            if (intent.hasExtra("blogPosts") && intent.hasExtra("currentPost") &&
                    intent.hasExtra("showBlogNav")) {
                browserFragment.setPosts((ArrayList<BlogPost>) intent.getExtras().getSerializable("blogPosts"));
                browserFragment.setCurrentPost((BlogPost) intent.getExtras().getSerializable("currentPost"));
                browserFragment.setNavVisible(intent.getExtras().getBoolean("showBlogNav"));
            }

            String contextTitle = null;
            if (intent.hasExtra("headerTitle")) {
                contextTitle = intent.getExtras().getString("headerTitle");
            }
            // Called even when no title extra was sent, so the fragment receives null in that
            // case.
            browserFragment.setHeaderText(contextTitle);

            if (intent.hasExtra("filter")) {
                browserFragment.setFilter((FilterOption) intent.getExtras().get("filter"));
            }
            if (intent.hasExtra("data")) {
                browserFragment.setPages((Map<Integer, BlogPostPage>) intent.getSerializableExtra("data"));
            }

            // Loads the intent's data URL last, after posts, filter and pages are in place;
            // getDataString is null when the intent has no data.
            browserFragment.loadUrl(intent.getDataString());
        }
    }
}
