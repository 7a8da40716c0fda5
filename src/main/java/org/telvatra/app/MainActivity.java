/*
 * Keeps one section fragment at a time in R.id.container. Each menu pick replaces it and pushes
 * the replacement on the back stack, so Back pops to the previous fragment. The filter item first
 * asks sectionShown which section is in the container, so the filter screen opens for that
 * section. Search is a separate activity.
 */
package org.telvatra.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher: opens on the blog list. The options menu switches to research, multimedia or experts,
 * opens the topic filters of the section shown, and opens search. Back returns to the blog list.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the restored container already holds a fragment. The blog list is added
        // without a back-stack entry, so it stays at the bottom once everything is popped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, BlogListFragment.newInstance(null)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_research) {
            show(ResearchFragment.newInstance(null));
        } else if (id == R.id.action_multimedia) {
            show(MultimediaFragment.newInstance(null));
        } else if (id == R.id.action_experts) {
            show(ExpertFragment.newInstance(null));
        } else if (id == R.id.action_filters) {
            // sectionShown reads the container before the replace, so filters open for the section
            // now visible. When filters are already shown, the section stored in their arguments
            // is reused.
            show(FilterFragment.newInstance(sectionShown()));
        } else if (id == R.id.action_open_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else {
            // Items not handled here go to the base class, and its result is returned instead of
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The section shown, as FilterFragment numbers them: 1 blog, 2 research, 3 multimedia,
     * 4 experts.
     */
    private int sectionShown() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof FilterFragment) {
            return shown.getArguments().getInt("arg_fragment");
        } else if (shown instanceof ResearchFragment) {
            return 2;
        } else if (shown instanceof MultimediaFragment) {
            return 3;
        } else if (shown instanceof ExpertFragment) {
            return 4;
        }
        // Any other fragment, including BlogListFragment, counts as section 1.
        return 1;
    }

    private void show(Fragment fragment) {
        // Every pick adds one back-stack entry. After research and then multimedia, it takes two
        // Backs to reach the blog list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }
}
