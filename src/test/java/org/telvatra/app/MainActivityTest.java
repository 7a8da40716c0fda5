/*
 * Launches MainActivity under Robolectric without the StandInTest setup and checks that the
 * fragment in the container is the blog list, so the app opens on it.
 */
package org.telvatra.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheBlogList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof BlogListFragment);
    }
}
