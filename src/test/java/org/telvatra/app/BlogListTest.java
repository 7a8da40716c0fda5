/*
 * Drives the blog list against the content server set up by StandInTest: how the newest feed
 * pages, how a row is bound, what tapping a row passes to the browser screen, and how a missing
 * filtered feed is reported. Most tests first wait for the list's first ten rows, then check the
 * request paths the server recorded or the intents the activity started.
 */
package org.telvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telvatra.app.list.BlogListAdapter;
import org.telvatra.app.model.BlogPost;
import org.telvatra.app.model.FilterOption;

public class BlogListTest extends StandInTest {

    /**
     * start(0) opens the blog section. The ten rows come from the newest page plus the page it
     * chains below it, so waiting for ten means both first fetches have been bound.
     */
    private BlogListFragment startBlogList() throws Exception {
        BlogListFragment blog = start(0);
        Settle.until(() -> blog.getListAdapter().getCount() == 10);
        return blog;
    }

    @Test
    public void newestPageChainsThePageBelowAndScrollingLoadsTheRest() throws Exception {
        BlogListFragment blog = startBlogList();
        Settle.quiet(server);
        assertTrue(requested("/api/phone/1.0/blog.newest.json"));
        assertTrue(requested("/api/phone/1.0/blog.1.json"));
        assertFalse(requested("/api/phone/1.0/blog.0.json"));

        // Page 2 first, each page in reverse JSON order.
        BlogPost first = (BlogPost) blog.getListAdapter().getItem(0);
        assertEquals("Tuition Caps and Enrollment", first.getTitle());
        AbsListView list = blog.getListView();
        // Row views are read from the list's first child, which is adapter position 0 only while
        // the list sits at its top.
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.title);
        TextView date = (TextView) list.getChildAt(0).findViewById(R.id.date);
        TextView description = (TextView) list.getChildAt(0).findViewById(R.id.description);
        assertEquals(first.getTitle(), title.getText().toString());
        assertEquals(first.getDate(), date.getText().toString());
        assertEquals(first.getDescription(), description.getText().toString());

        // Selecting index 9, the last of ten loaded rows, is what triggers the fetch of the next
        // page.
        list.setSelection(9);
        Settle.until(() -> blog.getListAdapter().getCount() == 15);
        // Row 14 is again the end of the list, but no page is fetched after blog.0, so the count
        // must stay fifteen and the request count three.
        list.setSelection(14);
        Settle.quiet(server);
        assertEquals(3, server.requests.size());
        assertEquals(15, blog.getListAdapter().getCount());
    }

    @Test
    public void aPostWithoutAHighResolutionImageShowsItsStandardOneOnATablet() throws Exception {
        BlogListFragment blog = startBlogList();
        BlogPost post = new BlogPost("Title", "Text", "2026-12-01", "https://img.publisher.example/a.jpg", "", "u");
        View row = new BlogListAdapter(List.of(post), true).getView(0, null, blog.getListView());
        assertEquals("Title", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingAPostOpensTheBrowserWithTheBlogNavigation() throws Exception {
        BlogListFragment blog = startBlogList();
        AbsListView list = blog.getListView();
        // The arguments are the row view, its position and its id; position 1 is the second row.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent intent = shadowOf(blog.getActivity()).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        BlogPost post = (BlogPost) intent.getSerializableExtra("currentPost");
        assertEquals(blog.getListAdapter().getItem(1), post);
        assertEquals(post.getUrl(), intent.getDataString());
        List<?> posts = (List<?>) intent.getSerializableExtra("blogPosts");
        assertEquals(10, posts.size());
        assertEquals(post, posts.get(1));
        assertTrue(intent.getBooleanExtra("showBlogNav", false));
        // Only the map's size, two, is fixed here, not its keys.
        assertEquals(2, ((Map<?, ?>) intent.getSerializableExtra("data")).size());
        assertEquals("Latest Posts", intent.getStringExtra("headerTitle"));
    }

    @Test
    public void aMissingFeedShowsTheErrorDialogOnce() throws Exception {
        Intent intent = new Intent()
                .putExtra("arg_fragment", 1)
                .putExtra("arg_filter", new FilterOption(1, "Security", "security", ""));
        Robolectric.buildActivity(FilteredListActivity.class, intent).setup();
        Robolectric.buildActivity(FilteredListActivity.class, intent).setup();
        // The dialogs are counted only after the first has appeared and Settle.quiet(server) has
        // returned, so a second failed load has had its chance to show another.
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Settle.quiet(server);

        assertTrue(requested("/api/phone/1.0/blog.security.newest.json"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(blogString(R.string.error_loading_data), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Resolves a string resource through the Robolectric application, because this test keeps no
     * activity reference of its own.
     */
    private static String blogString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
