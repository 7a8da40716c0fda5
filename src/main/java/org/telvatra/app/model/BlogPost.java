/*
 * Holds one blog post's six text fields, built either from values or from a JSON object, and is
 * Serializable so it can be written with Java serialization. BlogListAdapter reads the title,
 * date, description and the two image URLs to bind a row.
 */
package org.telvatra.app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogPost implements Serializable {

  private String title;
  private String description;
  private String date;
  private String image;
  private String imageHiRes;
  private String url;

  public BlogPost(String title, String description, String date,
      String image, String imageHiRes, String url) {
    this.title = title;
    this.description = description;
    this.date = date;
    this.image = image;
    this.imageHiRes = imageHiRes;
    this.url = url;
  }

  public BlogPost(JSONObject obj) throws JSONException {
    // All six keys must be present: getString throws JSONException on a missing key, and
    // BlogPostPage catches it.
    this(obj.getString("title"), obj.getString("description"), obj
        .getString("date"), obj.getString("image"), obj
        .getString("imageHiRes"), obj.getString("url"));
  }

  public String getDate() {
    return date;
  }

  public String getDescription() {
    return description;
  }

  public String getImageHiRes() {
    return imageHiRes;
  }

  public String getImage() {
    return image;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality looks only at the title, so two posts with the same title match in contains or
    // remove whatever their other fields hold.
    return (obj instanceof BlogPost)
        ? ((BlogPost) obj).title.equals(this.title)
        : false;
  }

  public String getTitle() {
    return title;
  }
}
