/*
 * Groups research topics by category from a JSON object whose keys are category names and whose
 * values are arrays of topic objects. The groups live in a TreeMap, so the categories come out in
 * sorted order. An OffsetIndex built from the map after parsing answers the section and position
 * lookups. getAllTopics flattens the groups in that order, and getFeaturedTopics filters the flat
 * list by isFeatured.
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

public class ResearchTopics {

  /**
   * Null until getFeaturedTopics first runs; the map it is drawn from is written only in the
   * constructor, so the cached list stays in step with it.
   */
  private List<ResearchHeader> cachedFeatured;

  private Map<String, List<ResearchHeader>> topicsByCategory = new TreeMap<String, List<ResearchHeader>>();

  private OffsetIndex offsets;

  public ResearchTopics(JSONObject jsonRoot) {
    try {
      Iterator<String> keys = jsonRoot.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // A value that is not an array throws ClassCastException, which the JSONException catch
        // does not handle.
        JSONArray areaData = (JSONArray) jsonRoot.get(key);

        List<ResearchHeader> areaTopics = new ArrayList<ResearchHeader>();
        for (int idx = 0; idx < areaData.length(); idx++) {
          JSONObject data = areaData.getJSONObject(idx);
          ResearchHeader topic = new ResearchHeader(data);
          areaTopics.add(topic);
        }

        // A category is stored only after all of its topics parse, so a failing entry drops its
        // whole category while the earlier ones stay.
        topicsByCategory.put(key, areaTopics);
      }
    } catch (JSONException e) {
      Logger.warn("commError", "ResearchTopic JSON data error", e);
    }
    
    // Built outside the try, so the index exists even when parsing stopped part way.
    this.offsets = new OffsetIndex(this.topicsByCategory);
  }

  public int getSectionIndex(int position) {
    return this.offsets.startOf(position);
  }

  public List<ResearchHeader> getAllTopics() {
    List<ResearchHeader> allItems = new ArrayList<ResearchHeader>();
    for (String categoryName : getCategoryNames()) {
      List<ResearchHeader> catItems = this.topicsByCategory.get(categoryName);
      allItems.addAll(catItems);
    }
    return allItems;
  }

  public int getPositionOffset(int itemPosition) {
    return this.offsets.indexOf(itemPosition);
  }
  
  // Built once on first request and cached afterwards
  public List<ResearchHeader> getFeaturedTopics() {
    if (this.cachedFeatured == null) {
      this.cachedFeatured = new ArrayList<ResearchHeader>();
      for (ResearchHeader topic : getAllTopics()) {
        if (topic.isFeatured()) { 
          this.cachedFeatured.add(topic);
        }
      }
    }

    // The cached list itself is returned, so a caller that edits it changes what later calls see.
    return this.cachedFeatured;
  }

  public Object[] getCategoryNamesArray() {
    // The names come back as an Object[] in the same sorted order as getCategoryNames.
    return getCategoryNames().toArray();
  }
  
  public Set<String> getCategoryNames() {
    return this.topicsByCategory.keySet();
  }

}
