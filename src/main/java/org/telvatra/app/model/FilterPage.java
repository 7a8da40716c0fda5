/*
 * Parses the items array of a JSON object into filter options, keeping them in array order and
 * tracking the highest level seen.
 */
package org.telvatra.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.util.Logger;

public class FilterPage {

  private List<FilterOption> options = new ArrayList<FilterOption>();
  private int maxLevel = 0;

  public FilterPage(JSONObject json) {
    try {
      JSONArray arr = json.getJSONArray("items");
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.getJSONObject(i);
        FilterOption item = new FilterOption(obj);
        options.add(item);
        // maxLevel starts at 0 and only rises, so levels 1, 3, 2 give 3, while an empty array or
        // levels all at or below 0 leave it at 0.
        if (item.getLevel() > this.maxLevel) {
          this.maxLevel = item.getLevel();
        }
      }
    } catch (JSONException e) {
      Logger.warn("commError", "Filter page data error", e);
    }
  }

  public List<FilterOption> getOptions() {
    return options;
  }

  public int getMaxLevel() {
    return maxLevel;
  }

}
