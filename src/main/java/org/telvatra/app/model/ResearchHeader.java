package org.telvatra.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A research topic: its title and the URL of its teaser feed. "featured" and "researchArea" are
 * optional and default to false.
 */
public class ResearchHeader {

  private String title;
  private String url;
  private boolean featured;
  private boolean researchArea;

  public ResearchHeader(JSONObject obj) throws JSONException {
    this.title = obj.getString("title");
    this.url = obj.getString("url");
    this.featured = obj.optBoolean("featured", false);
    this.researchArea = obj.optBoolean("researchArea", false);
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public boolean isFeatured() {
    return featured;
  }

  public boolean isResearchArea() {
    return researchArea;
  }

  @Override
  public String toString() {
    return title;
  }
}
