package org.telvatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLog;
import org.telvatra.stub.ContentServer;

/**
 * Runs the main looper while background loads finish, and reads the analytics hits they queue.
 */
public final class Settle {

    private static final Pattern HIT = Pattern.compile("Analytics - Request Queued \\((.*)\\)");
    private static final Pattern ACTION = Pattern.compile("&action=([^&]*)");

    private Settle() {
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(5);
        }
    }

    /**
     * The hits the analytics library has queued so far, as it logs them with its debug logging on:
     * each is a query string that holds the event as "action" and the fields under "c.".
     */
    public static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
            Matcher hit = HIT.matcher(item.msg);
            if (hit.find()) {
                hits.add(hit.group(1));
            }
        }
        return hits;
    }

    /** The hits, once there is one and no new one has come for 500 ms; fails after ten seconds. */
    public static List<String> quietHits() throws InterruptedException {
        until(() -> !hits().isEmpty());
        steady(() -> hits().size(), 500);
        return hits();
    }

    /** The event a hit reports, or null for the library's own hits. */
    public static String event(String hit) {
        Matcher action = ACTION.matcher(hit);
        return action.find() ? Uri.decode(action.group(1)) : null;
    }

    /** Runs the main looper until the server has had no new request for 300 ms. */
    public static void quiet(ContentServer server) throws InterruptedException {
        steady(() -> server.requests.size(), 300);
    }

    /** Runs the main looper until the count has not changed for the given time. */
    private static void steady(IntSupplier count, long millis) throws InterruptedException {
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < millis) {
            shadowOf(Looper.getMainLooper()).idle();
            if (count.getAsInt() != seen) {
                seen = count.getAsInt();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(5);
        }
    }
}
