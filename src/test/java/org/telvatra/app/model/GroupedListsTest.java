/*
 * Checks OffsetIndex, the sectioned lists ResearchTopics and ExpertList, and TeaserPage. In the
 * sectioned lists, the sections are sorted by name and their items laid end to end, so list
 * positions and section numbers can be turned into each other, as startOf and indexOf do for
 * OffsetIndex.
 */
package org.telvatra.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvatra.app.offsets.OffsetIndex;

@RunWith(RobolectricTestRunner.class)
public class GroupedListsTest {

    private static String topic(String title, boolean featured) {
        return "{\"title\":\"" + title + "\",\"url\":\"u/" + title + "\"" + (featured ? ",\"featured\":true" : "") + "}";
    }

    private static String expert(String name) {
        return "{\"name\":\"" + name + "\",\"areas\":\"a\",\"image\":\"i\",\"url\":\"u/" + name + "\"}";
    }

    private static List<String> titles(List<ResearchHeader> topics) {
        List<String> titles = new ArrayList<>();
        for (ResearchHeader topic : topics) {
            titles.add(topic.getTitle());
        }
        return titles;
    }

    @Test
    public void offsetsMapListPositionsToSectionsAndBack() {
        Map<String, List<Integer>> sections = new LinkedHashMap<>();
        sections.put("x", Arrays.asList(1, 2, 3));
        sections.put("y", Arrays.asList(4, 5));
        sections.put("z", Arrays.asList(6, 7, 8, 9));
        // Section sizes 3, 2 and 4 give starts 0, 3 and 5. indexOf finds the section holding a
        // position: 4 is in section 1 and 5 in section 2, and 40, past the end, falls in the last
        // section.
        OffsetIndex index = new OffsetIndex(sections);
        assertEquals(0, index.startOf(0));
        assertEquals(3, index.startOf(1));
        assertEquals(5, index.startOf(2));
        assertEquals(0, index.indexOf(2));
        assertEquals(1, index.indexOf(3));
        assertEquals(1, index.indexOf(4));
        assertEquals(2, index.indexOf(5));
        assertEquals(2, index.indexOf(40));
    }

    @Test
    public void topicsAreSortedByCategoryAndFeaturedOnesPickedInThatOrder() throws Exception {
        ResearchTopics topics = new ResearchTopics(new JSONObject("{\"Topics\":[" + topic("Budget", true) + ","
                + topic("Asia", false) + "],\"Areas\":[" + topic("Health", true) + "]}"));
        // Areas sorts before Topics, so Health leads. The featured topics keep that order, and the
        // same list object is expected on each call.
        assertEquals(Arrays.asList("Health", "Budget", "Asia"), titles(topics.getAllTopics()));
        assertEquals(Arrays.asList("Health", "Budget"), titles(topics.getFeaturedTopics()));
        assertSame(topics.getFeaturedTopics(), topics.getFeaturedTopics());
        assertEquals(Arrays.asList("Areas", "Topics"), Arrays.asList(topics.getCategoryNamesArray()));
        // getSectionIndex(1) is the start of section 1, Topics, which begins at 1 after Health;
        // getPositionOffset(2) is the section of position 2, Asia, which is 1.
        assertEquals(1, topics.getSectionIndex(1));
        assertEquals(1, topics.getPositionOffset(2));
    }

    @Test
    public void aBrokenCategoryIsDroppedAndTheOnesReadBeforeItKept() throws Exception {
        // B holds a good topic and one without a url, so all of B is dropped while A, read before
        // it, is kept.
        ResearchTopics topics = new ResearchTopics(new JSONObject("{\"A\":[" + topic("Asia", false)
                + "],\"B\":[" + topic("Budget", false) + ",{\"title\":\"no url\"}]}"));
        assertEquals(Arrays.asList("Asia"), titles(topics.getAllTopics()));
        // Economics sorts first, so the flat list is Lena, Tomas, Mara, and the Broken area is
        // dropped.
        ExpertList experts = new ExpertList(new JSONObject("{\"Security\":[" + expert("Mara") + "],\"Economics\":["
                + expert("Lena") + "," + expert("Tomas") + "],\"Broken\":[{\"name\":\"no url\"}]}"));
        assertEquals(Arrays.asList("Economics", "Security"), new ArrayList<>(experts.getAreaNames()));
        assertEquals("Lena", experts.getAllExperts().get(0).getName());
        assertEquals("Mara", experts.getAllExperts().get(2).getName());
        // Section 1, Security, starts at position 2, and position 2, Mara, lies in section 1.
        assertEquals(2, experts.getSectionIndex(1));
        assertEquals(1, experts.getPositionOffset(2));
    }

    @Test
    public void teasersAreReversedUnderTheirPageIndex() throws Exception {
        String teaser = "{\"heading\":\"H\",\"title\":\"%s\",\"subtitle\":\"s\",\"url\":\"u\"}";
        TeaserPage page = new TeaserPage(new JSONObject("{\"pageIndex\":2,\"pageTitle\":\"T\",\"teasers\":["
                + String.format(teaser, "a") + "," + String.format(teaser, "b") + "]}"));
        assertEquals(2, page.getPageIndex());
        assertEquals("b", page.getTeasers().get(0).getTitle());
        assertEquals("a", page.getTeasers().get(1).getTitle());
        // Even with no pageIndex or pageTitle key, an empty teasers array is expected to parse.
        assertEquals(0, new TeaserPage(new JSONObject("{\"teasers\":[]}")).getTeasers().size());
    }
}
