package org.telvatra.app;

import com.squareup.picasso.PicassoProvider;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.stub.ContentServer;

/**
 * Runs each test against the content stand-in, with the app pointed at it as AppStart does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected ContentServer server;

    @Before
    public void startStandIn() throws Exception {
        server = new ContentServer(Paths.get("stubs/data"), 0);
        server.start();
        System.setProperty("telvatra.api", server.getUrl());
        Robolectric.setupContentProvider(PicassoProvider.class, "org.telvatra.app.com.squareup.picasso");
        RequestTracker.errorDialogShown = false;
    }

    @After
    public void stopStandIn() {
        server.stop();
        System.clearProperty("telvatra.api");
    }

    protected boolean requested(String pathAndQuery) {
        return server.requests.contains(pathAndQuery);
    }
}
