/*
 * Holds a multimedia entry's title, date, media type, description, info page, preview image and
 * URLs, built either from values or from a JSON object. MultimediaListAdapter reads the title,
 * media type, date, description and both image URLs when it binds a row. The JSON constructor
 * checks only that each key is present.
 */
package org.telvatra.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MultimediaPost {

  private String title;
  private String date;
  private String image;
  private String infoPage;
  private String mediaType;
  private String urlLo;
  private String previewImage;
  private String description;
  private String imageHiRes;

  public MultimediaPost(String title, String date, String image,
      String infoPage, String mediaType, String urlHi, String urlLo,
      String previewImage, String description, String imageHiRes) {
    this.title = title;
    this.date = date;
    this.image = image;
    this.infoPage = infoPage;
    this.mediaType = mediaType;
    this.urlLo = urlLo;
    this.previewImage = previewImage;
    this.description = description;
    this.imageHiRes = imageHiRes;
  }

  public MultimediaPost(JSONObject obj) throws JSONException {
    // All ten keys must be present, urlHi included; any missing key makes getString throw
    // JSONException, which MultimediaPostPage catches.
    this(obj.getString("title"), obj.getString("date"), 
        obj.getString("image"), obj.getString("infoPage"), 
        obj.getString("mediaType"), obj.getString("urlHi"), 
        obj.getString("urlLo"), obj.getString("previewImage"), 
        obj.getString("description"), obj.getString("imageHiRes"));
  }

  public String getDate() {
    return date;
  }

  public String getDescription() {
    return description;
  }

  public String getImage() {
    return image;
  }

  public String getImageHiRes() {
    return imageHiRes;
  }

  public String getInfoPage() {
    return infoPage;
  }

  public String getMediaType() {
    return mediaType;
  }

  public String getUrlLo() {
    return urlLo;
  }

  public String getPreviewImage() {
    return previewImage;
  }

  public String getTitle() {
    return title;
  }
}
