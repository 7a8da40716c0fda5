/*
 * Holds one filter choice with its label, level, code and icon name, built from values, from a
 * JSON object or from a Parcel. It implements Parcelable so options can be passed between Android
 * components. writeToParcel and the Parcel constructor use one field order, and CREATOR is the
 * static factory the framework looks up to rebuild instances.
 */
package org.telvatra.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterOption implements Parcelable {
  private String label;
  private int level;
  private String code;
  private String icon;

  public FilterOption(int level, String label, String code, String icon) {
    this.label = label;
    this.level = level;
    this.code = code;
    // Hyphens become underscores, so arrow-left becomes arrow_left; a null icon throws here, which
    // is why the JSON constructor passes an empty string when the icon key is absent.
    this.icon = icon.replace("-", "_");
  }

  /**
   * Read order must match writeToParcel: label, level, code, icon.
   */
  protected FilterOption(Parcel in) {
    // The icon read here was already normalized when the option was first built, so the
    // replacement is not repeated.
    this.label = in.readString();
    this.level = in.readInt();
    this.code = in.readString();
    this.icon = in.readString();
  }

  public FilterOption(JSONObject obj) throws JSONException {
    // The level comes from the lvl key; lvl, label and code are required.
    this(obj.getInt("lvl"), obj.getString("label"), obj.getString("code"), obj
        .has("icon") ? obj.getString("icon") : "");
  }

  public static final Creator<FilterOption> CREATOR = new Creator<FilterOption>() {
    @Override
    public FilterOption createFromParcel(Parcel in) {
      return new FilterOption(in);
    }

    @Override
    public FilterOption[] newArray(int size) {
      return new FilterOption[size];
    }
  };

  public String getCode() {
    return code;
  }

  public String getIcon() {
    return icon;
  }

  public int getLevel() {
    return level;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public int describeContents() {
    // Zero declares that the written fields contain no file descriptors.
    return 0;
  }

  public String getDisplayCode() {
    return getCode();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.label);
    dest.writeInt(this.level);
    dest.writeString(this.code);
    dest.writeString(this.icon);
  }
}
