/*
 * Tests the topic filter screen that each section's Filters menu item opens. For the blog, it
 * checks the header and icon rows, that Refresh refetches the filters without duplicating them,
 * and the intent a tapped topic sends to FilteredListActivity. It then opens the filtered list of
 * every section and checks the feed each one requests and the label it shows. Last, it checks that
 * Refresh in each section empties the list and refetches only its first pages. start() takes 0 for
 * the blog or a section's menu item id.
 */
package org.telvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.telvatra.app.list2.BaseListFragment;
import org.telvatra.app.model.FilterOption;

public class FilterTest extends StandInTest {

    /**
     * Waits until the container holds the filter screen and its adapter has four rows, row 0 being
     * a header.
     */
    private FilterFragment openFilters(int sectionItem) throws Exception {
        start(sectionItem);
        shadowOf(main).clickMenuItem(R.id.action_filters);
        Settle.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FilterFragment);
        FilterFragment filters = (FilterFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Settle.until(() -> filters.getListAdapter() != null && filters.getListAdapter().getCount() == 4);
        return filters;
    }

    /**
     * Row 1 is the Economy topic in every section's filter list, so both tests tap it here and
     * read the intent it started.
     */
    private static Intent tapEconomy(FilterFragment filters) {
        ListView list = filters.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        return shadowOf(filters.getActivity()).getNextStartedActivity();
    }

    @Test
    public void theBlogFiltersShowHeadersAndIconsAndOpenTheFilteredList() throws Exception {
        FilterFragment filters = openFilters(0);
        assertTrue(requested("/api/phone/1.0/filters.blog.expected.json"));
        assertEquals(main.getString(R.string.title_filter_blog_by_topic),
                ((TextView) main.findViewById(R.id.filterTitle)).getText().toString());
        ListAdapter adapter = filters.getListAdapter();
        ListView list = filters.getListView();
        View header = adapter.getView(0, null, list);
        // A header row has no image view, so findViewById returns null; row 3 does have one, but
        // it is GONE.
        assertEquals(null, header.findViewById(R.id.filterImageView));
        assertEquals("Policy Topics", ((TextView) header.findViewById(R.id.filterName)).getText().toString());
        ImageView economyIcon = (ImageView) adapter.getView(1, null, list).findViewById(R.id.filterImageView);
        assertEquals(View.VISIBLE, economyIcon.getVisibility());
        assertEquals(R.drawable.icon_economy, shadowOf(economyIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, adapter.getView(3, null, list).findViewById(R.id.filterImageView).getVisibility());

        // Refresh fetches the filters again and shows them once.
        server.requests.clear();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The count is checked again after Settle.quiet(server), so a refresh that appended the
        // filters a second time would show eight rows, not four.
        Settle.until(() -> requested("/api/phone/1.0/filters.blog.expected.json") && adapter.getCount() == 4);
        Settle.quiet(server);
        assertEquals(4, adapter.getCount());

        Intent intent = tapEconomy(filters);
        assertEquals(FilteredListActivity.class.getName(), intent.getComponent().getClassName());
        // arg_fragment 1 is the blog; the next test shows that research, multimedia and experts
        // get 2, 3 and 4, in the order of its items array.
        assertEquals(1, intent.getIntExtra("arg_fragment", 0));
        assertEquals("economy", ((FilterOption) intent.getParcelableExtra("arg_filter")).getDisplayCode());
    }

    @Test
    public void eachSectionsFilteredListShowsTheLabelAndAsksForTheFilteredFeed() throws Exception {
        int[] items = {0, R.id.action_research, R.id.action_multimedia, R.id.action_experts};
        String[] feeds = {"blog.economy.newest.json", "researchTopics.economy.json",
            "multimedia.economy.newest.json", "experts.economy.json"};
        int[] labels = {R.id.latest_posts_text_view, R.id.titleView, R.id.titleView, R.id.titleView};
        for (int i = 0; i < 4; i++) {
            FilterFragment filters = openFilters(items[i]);
            Intent intent = tapEconomy(filters);
            // arg_fragment is the loop index plus one, so the blog is 1 and experts is 4.
            assertEquals(i + 1, intent.getIntExtra("arg_fragment", 0));
            FilteredListActivity activity = Robolectric.buildActivity(FilteredListActivity.class, intent).setup().get();
            BaseListFragment list = (BaseListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Each economy-filtered feed holds a single row.
            Settle.until(() -> list.getListAdapter().getCount() == 1);
            assertTrue(feeds[i], requested("/api/phone/1.0/" + feeds[i]));
            assertEquals("Economy", ((TextView) activity.findViewById(labels[i])).getText().toString());
            // Up, android.R.id.home, must finish the filtered screen.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Loads a section and clicks Refresh. The adapter must already be empty when the click
     * returns, then refill to the same row count from exactly the feeds listed and no others.
     */
    private void refreshes(int sectionItem, int rows, String... feeds) throws Exception {
        BaseListFragment list = start(sectionItem);
        Settle.until(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows);
        Settle.quiet(server);
        server.requests.clear();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // This is checked right after the click with no waiting, so the list must be cleared
        // within the click handling itself.
        assertEquals(0, list.getListAdapter().getCount());
        Settle.until(() -> list.getListAdapter().getCount() == rows);
        Settle.quiet(server);
        for (String feed : feeds) {
            assertTrue(feed, requested("/api/phone/1.0/" + feed));
        }
        // Comparing the count with feeds.length catches a refresh that also fetched a later page,
        // such as blog.0 for the blog.
        assertEquals(feeds.length, server.requests.size());
    }

    @Test
    public void refreshReloadsEachListFromItsFirstPage() throws Exception {
        refreshes(0, 10, "blog.newest.json", "blog.1.json");
        refreshes(R.id.action_multimedia, 4, "multimedia.newest.json", "multimedia.0.json");
        refreshes(R.id.action_research, 3, "researchTopics.json");
        refreshes(R.id.action_experts, 4, "experts.json");
    }
}
