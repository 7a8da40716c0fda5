/*
 * Parses a page of search results from a JSON object that holds a meta object with the page number
 * and a results array.
 */
package org.telvatra.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.util.Logger;

public class SearchResultPage {

  private List<SearchResult> results = new ArrayList<SearchResult>();
  private int pageNumber;

  public SearchResultPage(JSONObject json) {
    try {
      // If meta or pageNumber is missing, parsing stops here with pageNumber left at 0 and no
      // results.
      this.pageNumber = json.getJSONObject("meta").getInt("pageNumber");
      
      JSONArray arr = json.getJSONArray("results");
      // Unlike the blog and multimedia pages, results keep their array order.
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.getJSONObject(i);
        results.add(new SearchResult(obj));
      }
    } catch (JSONException e) {
      Logger.warn("commError", "Searchable item page data error", e);
    }
  }

  public List<SearchResult> getResults() {
    return results;
  }

  public int getPageNumber() {
    return this.pageNumber;
  }
}
