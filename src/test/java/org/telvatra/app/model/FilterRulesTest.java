/*
 * Checks how FilterPage reads options from its items array and that a FilterOption keeps its
 * fields through a parcel round trip.
 */
package org.telvatra.app.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    @Test
    public void thePageKeepsTheHighestLevelOfTheOptionsReadBeforeABrokenOne() throws Exception {
        // Of four items, the last lacks a code, so three options are kept. The highest level among
        // 0, 2 and 1 is 2, the hyphen in icon-economy becomes an underscore, and an option with no
        // icon gets an empty string.
        FilterPage page = new FilterPage(new JSONObject("{\"items\":["
                + "{\"lvl\":0,\"label\":\"Topics\",\"code\":\"t\"},"
                + "{\"lvl\":2,\"label\":\"Economy\",\"code\":\"economy\",\"icon\":\"icon-economy\"},"
                + "{\"lvl\":1,\"label\":\"Trade\",\"code\":\"trade\"},"
                + "{\"lvl\":5,\"label\":\"no code\"}]}"));
        assertEquals(3, page.getOptions().size());
        assertEquals(2, page.getMaxLevel());
        assertEquals("icon_economy", page.getOptions().get(1).getIcon());
        assertEquals("", page.getOptions().get(2).getIcon());
        // An empty items array gives level 0, and an object with no items key gives no options
        // rather than an exception.
        assertEquals(0, new FilterPage(new JSONObject("{\"items\":[]}")).getMaxLevel());
        assertEquals(0, new FilterPage(new JSONObject("{}")).getOptions().size());
    }

    @Test
    public void aParcelledOptionKeepsAllItsFields() {
        Parcel parcel = Parcel.obtain();
        new FilterOption(1, "Economy", "economy", "icon-economy").writeToParcel(parcel, 0);
        // Rewinding to 0 is needed to read back what was just written.
        parcel.setDataPosition(0);
        FilterOption copy = FilterOption.CREATOR.createFromParcel(parcel);
        assertEquals("Economy", copy.getLabel());
        assertEquals(1, copy.getLevel());
        assertEquals("economy", copy.getDisplayCode());
        assertEquals("icon_economy", copy.getIcon());
        parcel.recycle();
    }
}
