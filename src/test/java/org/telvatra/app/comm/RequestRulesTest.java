/*
 * Checks, with no server, how ApiRequestTask.Builder joins a URL and how RequestTracker marks URLs
 * pending. The expected URLs read as the base, then .suffix, then .page or .newest, then .json.
 * The base is API plus the endpoint unless a base URL is set.
 */
package org.telvatra.app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    private static final String API = "https://phone-app.research.example/api/phone/1.0/";

    @Test
    public void apiUrlsTakeSuffixPageAndNewestInThatOrder() {
        assertEquals(API + "blog.newest.json", ApiRequestTask.newBuilder(null, null, "blog").build().getUrl());
        assertEquals(API + "blog.economy.newest.json",
                ApiRequestTask.newBuilder(null, null, "blog").setSuffix("economy").build().getUrl());
        // Reads buildUrl rather than getUrl and expects the same form, with neither page nor
        // newest added.
        assertEquals(API + "experts.json",
                ApiRequestTask.newBuilder(null, null, "experts").setNewest(false).build().buildUrl());
        // A page ignores "newest".
        assertEquals(API + "blog.1.json", ApiRequestTask.newBuilder(null, null, "blog").setPage(1).build().getUrl());
        assertEquals(API + "blog.economy.0.json",
                ApiRequestTask.newBuilder(null, null, "blog").setSuffix("economy").setPage(0).build().getUrl());
        // A base URL replaces the endpoint.
        ApiRequestTask.Builder topic = ApiRequestTask.newBuilder(null, null, "research")
                .setBaseUrl(API + "research/arms-control");
        assertEquals(API + "research/arms-control.newest.json", topic.build().getUrl());
        assertEquals(API + "research/arms-control.3.json", topic.setPage(3).build().getUrl());
    }

    @Test
    public void aUrlIsPendingFromStartToFinishAndOnlyOnce() {
        RequestTracker tracker = new RequestTracker();
        assertFalse(tracker.isPending("a"));
        tracker.startRequest("a");
        assertTrue(tracker.isPending("a"));
        assertFalse(tracker.isPending("b"));
        // Starting a URL that is already pending throws IllegalStateException, as does finishing
        // one that is not pending.
        try {
            tracker.startRequest("a");
            fail("a URL already pending started again");
        } catch (IllegalStateException expected) {
        }
        tracker.finishRequest("a");
        assertFalse(tracker.isPending("a"));
        try {
            tracker.finishRequest("a");
            fail("a URL not pending finished");
        } catch (IllegalStateException expected) {
        }
    }
}
