package org.telvatra.app;

import android.os.Bundle;
import android.view.MenuItem;

import org.telvatra.app.model.FilterOption;

/**
 * Hosts the teaser list of one research topic. The fragment reads the topic's feed URL (the
 * intent's data) and "topicTitle" from this activity's intent.
 */
public class ResearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupActionBar();
        if (savedInstanceState == null) {
            TopicsListFragment fragment;
            if (getIntent().hasExtra("arg_filter")) {
                fragment = TopicsListFragment.newInstance((FilterOption) getIntent().getParcelableExtra("arg_filter"));
            } else {
                fragment = new TopicsListFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
