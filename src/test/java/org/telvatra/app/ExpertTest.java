/*
 * Checks the experts list: its four rows are grouped into area sections that the adapter reports
 * as a SectionIndexer, and each row shows a name, the areas joined by a comma, and a portrait
 * drawable. A tap opens the expert's page in WebBrowserActivity, and on a tablet-width screen it
 * also loads the page into an embedded browser fragment, which must stay single after moving to
 * another section and back.
 */
package org.telvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.telvatra.app.model.Expert;

public class ExpertTest extends StandInTest {

    private ExpertFragment openExperts() throws Exception {
        // start() is given the section's menu item id, as the other tests do; four rows means the
        // experts feed has been bound.
        ExpertFragment experts = start(R.id.action_experts);
        Settle.until(() -> experts.getListAdapter().getCount() == 4);
        return experts;
    }

    @Test
    public void expertsAreGroupedByAreaAndOpenInTheBrowser() throws Exception {
        ExpertFragment experts = openExperts();
        AbsListView list = experts.getListView();
        View row = list.getChildAt(0);
        assertEquals("Lena Vasquez", ((TextView) row.findViewById(R.id.expert_name)).getText().toString());
        assertEquals("Economics, Trade", ((TextView) row.findViewById(R.id.expert_areas)).getText().toString());
        assertEquals(R.drawable.ic_images_white_24dp,
                shadowOf(((ImageView) row.findViewById(R.id.portrait)).getDrawable()).getCreatedFromResId());
        assertEquals("Mara Okafor", ((Expert) list.getItemAtPosition(2)).getName());
        // The sections are the distinct areas in row order. Economics covers positions 0 and 1 and
        // Security starts at 2, so section 1 maps to position 2 and position 3 falls in section 1.
        SectionIndexer index = (SectionIndexer) experts.getListAdapter();
        assertArrayEquals(new Object[] {"Economics", "Security"}, index.getSections());
        assertEquals(2, index.getPositionForSection(1));
        assertEquals(1, index.getSectionForPosition(3));

        // Row 2 is Mara Okafor; the started intent carries her page URL as its data.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://phone-app.publisher.example/experts/mara-okafor.html", intent.getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheExpertAlsoOpensInTheEmbeddedBrowser() throws Exception {
        ExpertFragment experts = openExperts();
        AbsListView list = experts.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        WebBrowserFragment browser = (WebBrowserFragment) experts.getChildFragmentManager().findFragmentByTag("web_browser");
        WebView webView = (WebView) browser.getView().findViewById(R.id.web_browser);
        assertEquals("https://phone-app.publisher.example/experts/lena-vasquez.html", shadowOf(webView).getLastLoadedUrl());

        // Research, then Back: one embedded browser.
        shadowOf(main).clickMenuItem(R.id.action_research);
        // Idling the main looper runs the fragment transactions that the menu click and Back leave
        // queued, before the layout's children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.web_browser_layout)).getChildCount());
    }
}
