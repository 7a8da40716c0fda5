/*
 * Groups experts by area from a JSON object whose keys are area names and whose values are arrays
 * of expert objects. The areas go into a TreeMap, so the names come out in sorted order. An
 * OffsetIndex is built from that map after parsing, and the section and position lookups delegate
 * to it. getAllExperts flattens the groups in the same sorted order.
 */
package org.telvatra.app.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.offsets.OffsetIndex;
import org.telvatra.app.util.Logger;

public class ExpertList {

  private Map<String, List<Expert>> expertsByArea = new TreeMap<String, List<Expert>>();

  private OffsetIndex offsets;

  public ExpertList(JSONObject jsonRoot) {
    try {
      Iterator<String> keys = jsonRoot.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // A value that is not an array throws ClassCastException, which the JSONException catch
        // does not handle.
        JSONArray areaData = (JSONArray) jsonRoot.get(key);

        List<Expert> areaExperts = new ArrayList<Expert>();
        for (int idx = 0; idx < areaData.length(); idx++) {
          JSONObject data = areaData.getJSONObject(idx);
          Expert expert = new Expert(data);
          areaExperts.add(expert);
        }

        // An area is stored only after all of its experts parse, so a failing entry drops its
        // whole area while the areas read before it stay.
        expertsByArea.put(key, areaExperts);
      }
    } catch (JSONException e) {
      Logger.warn("commError", "Expert JSON data error", e);
    }

    // Built outside the try, so the index exists even when parsing stopped part way.
    this.offsets = new OffsetIndex(this.expertsByArea);
  }

  public int getSectionIndex(int position) {
    return this.offsets.startOf(position);
  }

  public List<Expert> getAllExperts() {
    List<Expert> allItems = new ArrayList<Expert>();
    // Example: {"b":[x],"a":[y,z]} gives [y, z, x].
    for (String categoryName : getAreaNames()) {
      List<Expert> catItems = this.expertsByArea.get(categoryName);
      allItems.addAll(catItems);
    }
    return allItems;
  }

  public int getPositionOffset(int itemPosition) {
    return this.offsets.indexOf(itemPosition);
  }

  public Set<String> getAreaNames() {
    return this.expertsByArea.keySet();
  }

}
