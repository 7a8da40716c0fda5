/*
 * Builds the list fragment for the section number in the starting intent and passes it the
 * intent's filter. It adds that fragment to the container once, and the action bar's home item
 * acts like Back.
 */
package org.telvatra.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import org.telvatra.app.model.FilterOption;

/**
 * Shows one section's list narrowed by a topic filter. The extras are "arg_fragment" (1 blog,
 * 2 research, 3 multimedia, 4 experts) and "arg_filter".
 */
public class FilteredListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupActionBar();
        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // already in the container, so adding again would put a second one on top.
        if (savedInstanceState == null) {
            FilterOption filter = getIntent().getParcelableExtra("arg_filter");
            Fragment fragment;
            // A missing extra gives 1, and any number other than 2 to 4 also falls to the blog
            // list, so 7 shows BlogListFragment.
            switch (getIntent().getIntExtra("arg_fragment", 1)) {
                case 2:
                    fragment = ResearchFragment.newInstance(filter);
                    break;
                case 3:
                    fragment = MultimediaFragment.newInstance(filter);
                    break;
                case 4:
                    fragment = ExpertFragment.newInstance(filter);
                    break;
                default:
                    fragment = BlogListFragment.newInstance(filter);
                    break;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the Back key instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
