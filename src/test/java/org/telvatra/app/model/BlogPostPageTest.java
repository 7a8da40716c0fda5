/*
 * Checks that BlogPostPage takes its page number from the single key of the JSON object and its
 * posts from the array under it, in reverse order.
 */
package org.telvatra.app.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogPostPageTest {

    private static String post(String title) {
        return "{\"title\":\"" + title + "\",\"description\":\"d\",\"date\":\"2026-01-01\","
                + "\"image\":\"i\",\"imageHiRes\":\"h\",\"url\":\"u/" + title + "\"}";
    }

    @Test
    public void postsAreKeptInReverseOrderUnderTheirPageNumber() throws Exception {
        BlogPostPage page = new BlogPostPage(new JSONObject(
                "{\"4\":[" + post("a") + "," + post("b") + "," + post("c") + "]}"));
        assertEquals(4, page.getPageNumber());
        assertEquals(3, page.getPosts().size());
        assertEquals("c", page.getPosts().get(0).getTitle());
        assertEquals("a", page.getPosts().get(2).getTitle());
    }

    @Test
    public void aBrokenPostKeepsThePostsReadBeforeIt() throws Exception {
        // Only c survives a, a post without a date, and c; that fits posts being read from the
        // end, with the broken post stopping the read.
        BlogPostPage page = new BlogPostPage(new JSONObject(
                "{\"1\":[" + post("a") + ",{\"title\":\"no date\"}," + post("c") + "]}"));
        assertEquals(1, page.getPageNumber());
        assertEquals(1, page.getPosts().size());
        assertEquals("c", page.getPosts().get(0).getTitle());
    }
}
