/*
 * Holds the four strings that describe one playable item and carries them through Intent extras.
 * writeToIntent and fromIntent use the same four keys, so an item written into an intent can be
 * read back unchanged.
 */
package org.telvatra.app.media;

import android.content.Intent;
import android.os.Bundle;

public class MediaItem {

  private String url;
  private String title;
  private String imageUrl;
  private String infoUrl;

  /**
   * Reads the same extras that writeToIntent puts. The constructor's null check makes any missing
   * extra fail here as well.
   */
  public static MediaItem fromIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    String mediaURL = extras.getString("mediaURL");
    String mediaTitle = extras.getString("mediaTitle");
    String mediaImageURL = extras.getString("mediaImageURL");
    String mediaInfoURL = extras.getString("mediaInfoURL");
    return new MediaItem(mediaURL, mediaTitle, mediaImageURL, mediaInfoURL);
  }

  /**
   * All four values are required. Any null throws IllegalArgumentException, after the fields have
   * already been assigned on the discarded object.
   */
  public MediaItem(String url, String title, String imageUrl, String infoUrl) {
    this.url = url;
    this.title = title;
    this.imageUrl = imageUrl;
    this.infoUrl = infoUrl;
    if (imageUrl == null || infoUrl == null || this.url == null || this.title == null) {
      throw new IllegalArgumentException("Can't be null");
    }
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void writeToIntent(Intent intent) {
    intent.putExtra("mediaInfoURL", this.infoUrl);
    intent.putExtra("mediaImageURL", this.imageUrl);
    intent.putExtra("mediaURL", this.url);
    intent.putExtra("mediaTitle", this.title);
  }

  public String getInfoUrl() {
    return infoUrl;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }
}
