/*
 * Holds one search hit's title, URL, content type and date, built either from values or from a
 * JSON object.
 */
package org.telvatra.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {

  private String title;
  private String url;
  private String contentType;
  private String date;

  public SearchResult(String title, String url, String contentType, String date) {
    this.title = title;
    this.url = url;
    // Stored in upper case, so blog becomes BLOG; a null type throws here.
    this.contentType = contentType.toUpperCase();
    this.date = date;
  }

  public SearchResult(JSONObject obj) throws JSONException {
    // All four keys are required, and a missing one throws JSONException.
    this(obj.getString("title"), obj.getString("url"), obj.getString("contentType"), obj.getString("date"));
  }

  public String getContentType() {
    return contentType;
  }

  public String getDate() {
    return date;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

}
