package org.telvatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.adobe.mobile.Config;
import com.squareup.picasso.PicassoProvider;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.stub.ContentServer;

/**
 * Runs each test against the content stand-in, with the app pointed at it as AppStart does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected ContentServer server;
    protected ActivityController<MainActivity> app;
    protected MainActivity main;

    @Before
    public void startStandIn() throws Exception {
        server = new ContentServer(Paths.get("stubs/data"), 0);
        server.start();
        System.setProperty("telvatra.api", server.getUrl());
        Robolectric.setupContentProvider(PicassoProvider.class, "org.telvatra.app.com.squareup.picasso");
        RequestTracker.errorDialogShown = false;
        Config.setDebugLogging(true);
    }

    @After
    public void stopStandIn() {
        server.stop();
        System.clearProperty("telvatra.api");
    }

    protected boolean requested(String pathAndQuery) {
        return server.requests.contains(pathAndQuery);
    }

    /** Starts the app and, unless menuItem is 0, picks that item of its menu; gives what it shows. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T start(int menuItem) {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        if (menuItem != 0) {
            shadowOf(main).clickMenuItem(menuItem);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Whether the analytics library queued a hit for the event that holds these fields, within ten
     * seconds.
     */
    protected static boolean tracked(String event, String... fields) {
        try {
            Settle.until(() -> Settle.hits().stream().anyMatch(hit -> event.equals(Settle.event(hit))
                    && Arrays.stream(fields).allMatch(hit::contains)));
            return true;
        } catch (AssertionError | InterruptedException e) {
            return false;
        }
    }
}
