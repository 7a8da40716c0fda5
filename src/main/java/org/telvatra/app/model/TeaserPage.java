/*
 * Parses a page of research teasers from a JSON object with pageIndex, pageTitle and a teasers
 * array, storing the teasers in reverse array order.
 */
package org.telvatra.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.util.Logger;

public class TeaserPage {

  private List<ResearchItem> teasers = new ArrayList<ResearchItem>();
  private int pageIndex;

  public TeaserPage(JSONObject json) {
    try {
      this.pageIndex = json.getInt("pageIndex");
      // pageTitle must be present: a missing key throws here, before any teaser is parsed, and
      // leaves the list empty.
      json.getString("pageTitle");
      
      JSONArray arr = json.getJSONArray("teasers");
      // Example: teasers [a, b, c] are stored as [c, b, a].
      for (int i = arr.length() - 1; i >= 0; i--) {
        JSONObject obj = arr.getJSONObject(i);
        teasers.add(new ResearchItem(obj));
      }
    } catch (JSONException e) {
      Logger.warn("commError", "Blog post page data error", e);
    }
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public List<ResearchItem> getTeasers() {
    return teasers;
  }
  
}
