/*
 * Holds one research teaser read from a JSON object. The constructor copies four string keys into
 * private fields that only getters expose, and toString returns the title, so code that shows
 * objects by their string form shows the title.
 */
package org.telvatra.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One research teaser. All four keys are required.
 */
public class ResearchItem {

  private String heading;
  private String title;
  private String subtitle;
  private String url;

  /**
   * getString throws JSONException when a key is absent, so an object missing any of the four keys
   * yields no item at all.
   */
  public ResearchItem(JSONObject obj) throws JSONException {
    this.heading = obj.getString("heading");
    this.title = obj.getString("title");
    this.subtitle = obj.getString("subtitle");
    this.url = obj.getString("url");
  }

  public String getHeading() {
    return heading;
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return title;
  }
}
