/*
 * Lists four content categories, each tied to a lowercase string that toString also returns, so
 * concatenating BLOG gives blog rather than the constant name.
 */
package org.telvatra.app.model;

import java.io.Serializable;

public enum ContentFilter implements Serializable {
  ALL("all"),
  BLOG("blog"),
  RESEARCH("research"),
  EXPERTS("experts");

  private String value;
  
  private ContentFilter(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }
  
  @Override
  public String toString() {
    return getValue();
  }
}
