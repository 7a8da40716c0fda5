/*
 * Supplies multimedia post rows to a list view using the same holder pattern as the blog list. The
 * adapter starts empty and is filled and emptied only through addItems and clear, and both notify
 * the list. A font is loaded from the app's assets once in the constructor and applied to the
 * media type label of each newly inflated row. bind then fills the texts and picks between the
 * standard and high resolution image, depending on whether the row layout has a description view.
 */
package org.telvatra.app.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.telvatra.app.R;
import org.telvatra.app.model.MultimediaPost;

public class MultimediaListAdapter extends BaseAdapter {

  /**
   * Starts empty, so the list shows no rows until addItems is called.
   */
  private List<MultimediaPost> items = new ArrayList<MultimediaPost>();

  private Typeface typeface;

  public MultimediaListAdapter(Context ctx) {
    // Loaded once per adapter and shared by every row instead of being loaded for each row.
    this.typeface =
        Typeface.createFromAsset(ctx.getAssets(), "fonts/Futura-Medium.otf");
  }

  public void clear() {
    items.clear();
    notifyDataSetChanged();
  }

  public void addItems(Collection<MultimediaPost> newItems) {
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public MultimediaPost getItem(int index) {
    return items.get(index);
  }

  @Override
  public long getItemId(int pos) {
    // The id is the position, so ids shift whenever items are cleared or added.
    return pos;
  }

  @Override
  public View getView(int pos, View view, ViewGroup parent) {
    MultimediaRowHolder holder;
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_list_row, parent, false);
      holder = new MultimediaRowHolder(view);
      // The typeface is set only on newly inflated rows, because a recycled row already carries
      // it; the layout must contain R.id.mediaType or this line throws.
      holder.mediaTypeView.setTypeface(this.typeface);
      view.setTag(holder);
    } else {
      holder = (MultimediaRowHolder) view.getTag();
    }

    holder.bind(getItem(pos));

    return view;
  }

  static class MultimediaRowHolder {

    TextView titleView;
    TextView subtitleView;
    TextView mediaTypeView;
    TextView descriptionView;
    ImageView iconView;

    public MultimediaRowHolder(View row) {
      this.titleView = (TextView) row.findViewById(R.id.title);
      this.subtitleView = (TextView) row.findViewById(R.id.subtitle);
      this.mediaTypeView = (TextView) row.findViewById(R.id.mediaType);
      this.descriptionView = (TextView) row.findViewById(R.id.description);
      this.iconView = (ImageView) row.findViewById(R.id.icon);
    }

    public void bind(MultimediaPost item) {
      this.titleView.setText(item.getTitle());
      this.mediaTypeView.setText(item.getMediaType());
      this.subtitleView.setText(item.getDate());

      // Rows with a description view prefer the high resolution image
      String url;
      // Example: if the row has a description view and imageHiRes is empty or null,
      // TextUtils.isEmpty is true and getImage() is used; if the row has no description view,
      // getImage() is used even when a high resolution URL exists.
      if (this.descriptionView != null) {
        this.descriptionView.setText(item.getDescription());
        url = !TextUtils.isEmpty(item.getImageHiRes())
            ? item.getImageHiRes()
            : item.getImage();
      } else {
        url = item.getImage();
      }

      RequestCreator request = Picasso.get().load(url);
      request.placeholder(R.drawable.empty);
      request.into(this.iconView);
    }
  }

}
