/*
 * Holds one expert's name, areas, image and URL, built either from values or from a JSON object.
 */
package org.telvatra.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Expert {

  private String name;
  private String areas;
  private String image;
  private String url;
  
  public Expert(String name, String areas, String image, String url) {
    this.name = name;
    this.areas = areas;
    this.image = image;
    this.url = url;
  }

  public Expert(JSONObject obj) throws JSONException {
    // All four keys are required; a missing one makes getString throw JSONException, which
    // ExpertList catches.
    this(obj.getString("name"), obj.getString("areas"), 
        obj.getString("image"), obj.getString("url"));
  }

  public String getAreas() {
    return areas;
  }

  public String getUrl() {
    return url;
  }

  public String getImage() {
    return image;
  }

  public String getName() {
    return name;
  }

}
