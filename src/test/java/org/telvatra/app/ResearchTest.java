/*
 * Drives the research screens through Robolectric against the base class's content server and
 * checks four things. The phone list has two modes, research areas and all topics, with section
 * headers and a SectionIndexer. An empty filtered answer shows an alert. A topic opens its
 * teasers, and a teaser opens in the browser. On a tablet the teasers load in a child pane beside
 * the topic list. Each test waits with Settle.until for adapter counts to reach fixed values, then
 * checks rows, started intents, server requests and analytics hits.
 */
package org.telvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.model.ResearchHeader;
import org.telvatra.app.model.ResearchItem;

public class ResearchTest extends StandInTest {

    /**
     * Gives "" for a view that is not VISIBLE, so a row whose section title is hidden compares
     * equal to "" whatever text the hidden view still holds.
     */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Asks the adapter for a fresh row instead of reading a list child, so positions that are not
     * laid out on screen (such as 3 to 5 after switching modes) can still be checked.
     */
    private static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Throws ClassCastException unless the background is a ColorDrawable, so the mode buttons must
     * carry plain colour backgrounds for these checks.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Clicks the first item whose title matches and returns its position, or throws AssertionError
     * when none matches.
     */
    private static int click(AbsListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every item is cast to ResearchHeader, so any other item type in the adapter fails
            // here.
            if (((ResearchHeader) list.getItemAtPosition(i)).getTitle().equals(title)) {
                // The child index is the position minus the first visible position, so the item
                // must be laid out on screen; otherwise getChildAt gives null.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return i;
            }
        }
        throw new AssertionError("no topic " + title);
    }

    @Test
    public void theTwoModesListAreasOrAllTopicsWithTheirHeadersAndTheModeIsKept() throws Exception {
        ResearchFragment research = start(R.id.action_research);
        Settle.until(() -> research.getListAdapter().getCount() == 3);
        AbsListView list = research.getListView();
        assertEquals("Research Areas", text(list.getChildAt(0), R.id.sectionTitle));
        assertEquals("Energy", text(list.getChildAt(0), R.id.title));
        // Only the first row of a section shows its title, so the second row reads "".
        assertEquals("", text(list.getChildAt(1), R.id.sectionTitle));
        int active = main.getResources().getColor(R.color.BUTTON_ACTIVE_BLUE);
        assertEquals(active, color(main.findViewById(R.id.researchAreasButton)));

        main.findViewById(R.id.allTopicsButton).performClick();
        // Checked without Settle, so switching to all topics must rebuild the adapter at once.
        assertEquals(9, research.getListAdapter().getCount());
        assertEquals(active, color(main.findViewById(R.id.allTopicsButton)));
        assertEquals("A", text(row(list, 3), R.id.sectionTitle));
        assertEquals("Arms Control", text(row(list, 3), R.id.title));
        assertEquals("", text(row(list, 4), R.id.sectionTitle));
        assertEquals("B", text(row(list, 5), R.id.sectionTitle));
        SectionIndexer index = (SectionIndexer) research.getListAdapter();
        assertArrayEquals(new Object[] {"Research Areas", "Topics"}, index.getSections());
        // Section 1, "Topics", starts at position 3, which leaves positions 0 to 2 to the research
        // areas. Position 4 therefore maps back to section 1.
        assertEquals(3, index.getPositionForSection(1));
        assertEquals(1, index.getSectionForPosition(4));
        // The hit's query string carries the section name with its space percent-encoded.
        assertTrue(tracked("rand.Research.SectionSelected", "&rand.&SectionName=All%20Topics&.rand&"));

        // Recreating the activity checks that the chosen mode survives: the new fragment reloads
        // to 9 rows and the all-topics button stays active.
        main = app.recreate().get();
        ResearchFragment again = (ResearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The null check is needed because the recreated fragment has no adapter until its load
        // finishes.
        Settle.until(() -> again.getListAdapter() != null && again.getListAdapter().getCount() == 9);
        assertEquals(active, color(main.findViewById(R.id.allTopicsButton)));
    }

    @Test
    public void anEmptyAnswerShowsTheNoMatchAlert() throws Exception {
        // Fragment index 2 with the Security filter; the server's answer for it holds no items.
        Intent intent = new Intent().putExtra("arg_fragment", 2)
                .putExtra("arg_filter", new FilterOption(1, "Security", "security", ""));
        Robolectric.buildActivity(FilteredListActivity.class, intent).setup();
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main().getString(R.string.no_match_results),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Returns the Application rather than the activity in the main field; it is used only to look
     * up a string.
     */
    private android.app.Application main() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void aTopicOpensItsTeasersAndATeaserOpensInTheBrowser() throws Exception {
        ResearchFragment research = start(R.id.action_research);
        Settle.until(() -> research.getListAdapter().getCount() == 3);
        main.findViewById(R.id.allTopicsButton).performClick();
        click(research.getListView(), "Arms Control");
        // getNextStartedActivity takes the recorded intent, so a later call no longer sees it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Arms Control", intent.getStringExtra("topicTitle"));
        assertTrue(tracked("rand.Research.Selected"));

        // Builds ResearchActivity from the captured intent, so its topicTitle extra drives which
        // feed loads.
        ResearchActivity activity = Robolectric.buildActivity(ResearchActivity.class, intent).setup().get();
        TopicsListFragment topics = (TopicsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Settle.until(() -> topics.getListAdapter().getCount() == 3);
        // Both the newest page and page 0 are fetched, and the three rows come from them.
        assertTrue(requested("/api/phone/1.0/research/arms-control.newest.json"));
        assertTrue(requested("/api/phone/1.0/research/arms-control.0.json"));
        assertEquals("ARMS CONTROL", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        View row = topics.getListView().getChildAt(0);
        assertEquals("COMMENTARY", text(row, R.id.heading));
        assertEquals("Missile Counts in Plain Terms", text(row, R.id.title));
        assertEquals("What the numbers mean", text(row, R.id.subtitle));

        // Refresh on the fully loaded feed shows its rows once again, from the newest page.
        server.requests.clear();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh empties the adapter at once, before any request completes.
        assertEquals(0, topics.getListAdapter().getCount());
        Settle.until(() -> requested("/api/phone/1.0/research/arms-control.0.json"));
        Settle.quiet(server);
        assertEquals(3, topics.getListAdapter().getCount());
        // The first request after the refresh is the newest page again, so the refresh restarts
        // the feed rather than appending to it.
        assertEquals("/api/phone/1.0/research/arms-control.newest.json", server.requests.get(0));
        row = topics.getListView().getChildAt(0);

        topics.getListView().performItemClick(row, 0, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The browser intent carries the item's URL as its data and the upper-cased topic as its
        // header title.
        assertEquals(((ResearchItem) topics.getListAdapter().getItem(0)).getUrl(), browser.getDataString());
        assertEquals("ARMS CONTROL", browser.getCharSequenceExtra("headerTitle").toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheTeasersShowBesideTheTopics() throws Exception {
        ResearchFragment research = start(R.id.action_research);
        Settle.until(() -> research.getListAdapter().getCount() == 12);
        // The sw600dp qualifier selects the tablet layout, where the mode button panel is gone and
        // the list holds 12 rows.
        assertEquals(View.GONE, main.findViewById(R.id.buttonPanel).getVisibility());
        click(research.getListView(), "Asia");
        // The teaser pane is a child fragment of the research fragment in researchList.
        TopicsListFragment pane = (TopicsListFragment) research.getChildFragmentManager().findFragmentById(R.id.researchList);
        Settle.until(() -> pane.getListAdapter().getCount() == 1);
        assertTrue(requested("/api/phone/1.0/research/asia.newest.json"));
        assertEquals("Shipping Lanes in the South", ((ResearchItem) pane.getListAdapter().getItem(0)).getTitle());
        // No activity is started, because on a tablet the teasers show in place.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A second topic starts clean: only its newest page, then the page below.
        click(research.getListView(), "Arms Control");
        // Arms Control's 3 rows replace Asia's single row in the same pane.
        Settle.until(() -> pane.getListAdapter().getCount() == 3);
        assertTrue(requested("/api/phone/1.0/research/arms-control.0.json"));

        // Refresh reloads the topics and restarts the pane with one request for the newest page.
        Settle.quiet(server);
        server.requests.clear();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        Settle.until(() -> research.getListAdapter().getCount() == 12 && pane.getListAdapter().getCount() == 3);
        Settle.quiet(server);
        // Three requests in all, two of them checked by path.
        assertEquals(3, server.requests.size());
        assertTrue(requested("/api/phone/1.0/researchTopics.json"));
        assertTrue(requested("/api/phone/1.0/research/arms-control.newest.json"));

        // A topic picked while the one before is still loading shows its own rows alone.
        server.requests.clear();
        click(research.getListView(), "Asia");
        // Waits on the real clock, without running the looper, until Asia's newest-page request
        // reaches the server. The 300 ms sleep after it keeps that load in flight when Arms
        // Control is picked.
        while (!requested("/api/phone/1.0/research/asia.newest.json")) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        click(research.getListView(), "Arms Control");
        Settle.until(() -> requested("/api/phone/1.0/research/arms-control.0.json"));
        Settle.quiet(server);
        // The pane still holds only Arms Control's 3 rows, so the late Asia answer was not mixed
        // in.
        assertEquals(3, pane.getListAdapter().getCount());
        assertEquals("Missile Counts in Plain Terms", ((ResearchItem) pane.getListAdapter().getItem(0)).getTitle());

        // Experts, then Back: the one pane comes back.
        shadowOf(main).clickMenuItem(R.id.action_experts);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After Experts and Back, researchList holds one child, so returning does not stack a
        // second pane.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.researchList)).getChildCount());
    }
}
