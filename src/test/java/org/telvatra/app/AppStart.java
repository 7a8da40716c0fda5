package org.telvatra.app;

import android.widget.ListAdapter;

import com.squareup.picasso.PicassoProvider;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvatra.app.model.BlogPost;
import org.telvatra.stub.ContentServer;

/**
 * Starts the app under Robolectric, its host here (not a test): starts the content stand-in, points
 * the "telvatra.api" setting at it, sets up Picasso's provider, launches MainActivity and prints
 * the rows the blog list shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(Paths.get("stubs/data"), 0);
        server.start();
        System.setProperty("telvatra.api", server.getUrl());
        Robolectric.setupContentProvider(PicassoProvider.class, "org.telvatra.app.com.squareup.picasso");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BlogListFragment blog = (BlogListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        Settle.until(() -> blog.getListAdapter() != null && blog.getListAdapter().getCount() > 0);
        Settle.quiet(server);

        ListAdapter rows = blog.getListAdapter();
        System.out.println("Blog list (" + rows.getCount() + " rows, from " + server.getUrl() + "):");
        for (int i = 0; i < rows.getCount(); i++) {
            BlogPost post = (BlogPost) rows.getItem(i);
            System.out.println("  " + post.getDate() + "  " + post.getTitle());
        }
        server.stop();
    }
}
