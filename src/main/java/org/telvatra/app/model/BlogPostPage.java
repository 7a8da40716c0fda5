/*
 * Parses one page of blog posts from a JSON object whose single key is the page number and whose
 * value is an array of post objects.
 */
package org.telvatra.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.util.Logger;

public class BlogPostPage implements Serializable {

  private List<BlogPost> posts = new ArrayList<BlogPost>();
  private int pageNumber;


  public BlogPostPage(JSONObject json) {
    try {
      // The object's only key is the page number
      String key = json.keys().next();
      // The first key must parse as an int; otherwise NumberFormatException escapes, as it does
      // NoSuchElementException for an empty object, because only JSONException is caught.
      this.pageNumber = Integer.valueOf(key);
      JSONArray arr = json.getJSONArray(key);

      // Walks the array from the end, so the posts are stored reversed: an array [a, b, c] yields
      // [c, b, a].
      for (int i = arr.length() - 1; i >= 0; i--) {
        JSONObject obj = arr.getJSONObject(i);
        posts.add(new BlogPost(obj));
      }
    } catch (JSONException e) {
      Logger.warn("commError", "Blog post page data error",
          e);
    }
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public List<BlogPost> getPosts() {
    return posts;
  }
}
