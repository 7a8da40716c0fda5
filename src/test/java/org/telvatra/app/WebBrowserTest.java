/*
 * Drives WebBrowserActivity as it is reached from the blog list. Each test opens the second post
 * through openSecondPost, then clicks options menu items and checks three things: the URL the
 * WebView shadow last loaded, which menu items are enabled, and which paths the local content
 * server recorded. The activity is built by hand from the intent the list tap started. The tests
 * index into the post list carried in that intent and expect the activity to append the next older
 * page to that same list, which is why they wait on its size.
 */
package org.telvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telvatra.app.model.BlogPost;
import org.telvatra.app.web.LinkBridge;
import org.telvatra.stub.ContentServer;

public class WebBrowserTest extends StandInTest {

    private WebBrowserActivity activity;
    private WebView webView;
    private List<BlogPost> posts;

    /** Opens the second post of the blog list, as a tap on it does. */
    private void openSecondPost() throws Exception {
        // start(0) clicks no menu item, so the first fragment shown is expected to be the blog
        // list; because the cast in start is unchecked, any other fragment shows up as a
        // ClassCastException on this assignment.
        BlogListFragment blog = start(0);
        // Ten is the number of posts in the first page served from the data folder; tapping before
        // they arrive would find no second row.
        Settle.until(() -> blog.getListAdapter().getCount() == 10);
        AbsListView list = blog.getListView();
        // Position and id 1 pick the second row, which is why posts.get(1) is the first page
        // expected to load.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The tap only records the intent and nothing launches it under Robolectric, so the
        // activity is built from it here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        posts = (List<BlogPost>) intent.getSerializableExtra("blogPosts");
        activity = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        Settle.quiet(server);
        webView = (WebView) activity.findViewById(R.id.web_browser);
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void showsThePostAndStepsThroughTheBlog() throws Exception {
        openSecondPost();
        TextView header = (TextView) activity.findViewById(R.id.web_view_header_text);
        assertEquals("Latest Posts", header.getText().toString());
        assertEquals(posts.get(1).getUrl(), lastUrl());
        assertTrue(menu().findItem(R.id.blog_nav_down).isEnabled());

        // Up moves to a higher index in the post list and down to a lower one; at index 0 down is
        // expected to be disabled.
        shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        assertEquals(posts.get(2).getUrl(), lastUrl());
        shadowOf(activity).clickMenuItem(R.id.blog_nav_down);
        assertEquals(posts.get(1).getUrl(), lastUrl());
        assertTrue(menu().findItem(R.id.blog_nav_down).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.blog_nav_down);
        assertEquals(posts.get(0).getUrl(), lastUrl());
        assertFalse(menu().findItem(R.id.blog_nav_down).isEnabled());

        // Within two posts of the end, the next older page is fetched and appended.
        for (int i = 0; i < 8; i++) {
            shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        }
        Settle.quiet(server);
        // Eight steps up from index 0 land on index 8 with no request for the older page yet. The
        // ninth step reaches index 9, the last of the ten posts, and blog.0.json is then fetched.
        // That brings the list to 15, so up stays enabled.
        assertFalse(requested("/api/phone/1.0/blog.0.json"));
        shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        assertEquals(posts.get(9).getUrl(), lastUrl());
        Settle.until(() -> posts.size() == 15);
        assertTrue(requested("/api/phone/1.0/blog.0.json"));
        assertTrue(menu().findItem(R.id.blog_nav_up).isEnabled());
    }

    @Test
    public void anOlderPageThatFailedToLoadIsFetchedOnTheNextStep() throws Exception {
        openSecondPost();
        // Seven steps from index 1 reach index 8, so the next step up asks for the older page
        // while the server is down.
        for (int i = 0; i < 7; i++) {
            shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        }
        int port = Integer.parseInt(server.getUrl().replaceAll(".*:", ""));
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Assigning the inherited field makes the base class's teardown stop this new server
        // rather than the one already stopped.
        server = new ContentServer(Paths.get("stubs/data"), port);
        server.start();
        shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        Settle.until(() -> posts.size() == 15);
    }

    @Test
    public void backAndForwardFollowThePageAndTheErrorPageDisablesThem() throws Exception {
        openSecondPost();
        Menu menu = menu();
        assertFalse(menu.findItem(R.id.action_back).isEnabled());

        // setCanGoBack only changes what the shadow reports; the menu is expected to pick it up
        // once the client hears that a page finished, while forward stays off.
        LinkWebViewClient client = (LinkWebViewClient) shadowOf(webView).getWebViewClient();
        shadowOf(webView).setCanGoBack(true);
        client.onPageFinished(webView, posts.get(1).getUrl());
        assertTrue(menu.findItem(R.id.action_back).isEnabled());
        assertFalse(menu.findItem(R.id.action_forward).isEnabled());
        // false means the client lets the WebView load another post's URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, posts.get(2).getUrl()));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The client is expected to load the bundled error
        // page instead, and once that page finishes, back and forward stay off even though the
        // shadow still reports that it can go back.
        client.onReceivedError(webView, -2, "host lookup", posts.get(1).getUrl());
        assertEquals("file:///android_asset/html/error.html", lastUrl());
        client.onPageFinished(webView, "file:///android_asset/html/error.html");
        assertFalse(menu.findItem(R.id.action_back).isEnabled());
        assertFalse(menu.findItem(R.id.action_forward).isEnabled());
    }

    @Test
    public void shareSendsThePublicUrlOrTheCanonicalLink() throws Exception {
        openSecondPost();
        // With no canonical link from the page, the shared text is the post URL with the phone-app
        // host swapped for the www host.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(posts.get(1).getUrl().replace("phone-app.publisher.example", "www.publisher.example"),
                sharedText());

        // The test calls the object the activity registered as the CanonicalLinkResolver
        // JavaScript interface directly; a resolved link then replaces the public URL as the
        // shared text.
        LinkBridge bridge = (LinkBridge) shadowOf(webView).getJavascriptInterface("CanonicalLinkResolver");
        bridge.resolveCanonicalLink("https://www.publisher.example/canonical/post");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals("https://www.publisher.example/canonical/post", sharedText());

        // The next post's page has no canonical link: its own public URL is shared.
        shadowOf(activity).clickMenuItem(R.id.blog_nav_up);
        // The string "undefined" is expected to count as no link, so sharing falls back to the new
        // post's public URL instead of keeping the previous canonical link.
        bridge.resolveCanonicalLink("undefined");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(posts.get(2).getUrl().replace("phone-app.publisher.example", "www.publisher.example"),
                sharedText());
    }

    /**
     * Consumes the next started intent, so each share click must be read exactly once; the text
     * comes from the send intent wrapped inside the chooser.
     */
    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
