/*
 * Supplies blog post rows to a list view: the adapter keeps its own copy of the posts, and each
 * getView inflates or recycles a row whose BlogRowHolder caches its child views and binds one
 * post. Callers change the content only through clear and addPosts, and each of these calls
 * notifyDataSetChanged so the list redraws. The high-resolution flag is fixed at construction and
 * passed to every bind. There it works with the isTablet resource to choose the image URL and size
 * requested from Picasso.
 */
package org.telvatra.app.list;

import android.content.Context;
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
import org.telvatra.app.model.BlogPost;

public class BlogListAdapter extends BaseAdapter {

  private List<BlogPost> posts;
  private boolean useHighRes;

  public BlogListAdapter(List<BlogPost> posts, boolean useHighRes) {
    // Copies the given list so that clear and addPosts never change the caller's list; a null
    // argument throws here.
    this.posts = new ArrayList<>(posts);
    this.useHighRes = useHighRes;
  }
  
  public void clear() {
    posts.clear();
    notifyDataSetChanged();
  }

  public void addPosts(Collection<BlogPost> newPosts) {
    this.posts.addAll(newPosts);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return posts.size();
  }

  @Override
  public BlogPost getItem(int index) {
    return posts.get(index);
  }

  @Override
  public long getItemId(int pos) {
    // The id is the position, so ids shift whenever posts are cleared or added.
    return pos;
  }

  @Override
  public View getView(int pos, View view, ViewGroup parent) {
    BlogRowHolder holder;
    // A null view means there is no row to recycle, so a row is inflated and its holder is stored
    // in the tag; recycled rows read the holder back from the tag and skip the findViewById
    // lookups.
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_list_row, parent, false);
      holder = new BlogRowHolder(view);
      view.setTag(holder);
    } else {
      holder = (BlogRowHolder) view.getTag();
    }

    holder.bind(getItem(pos), this.useHighRes, parent.getContext());

    return view;
  }
  
  /**
   * Holds one row's child views; descriptionView is null when the layout has no R.id.description,
   * and bind checks for that.
   */
  static class BlogRowHolder {
    
    TextView titleView;
    TextView dateView;
    TextView descriptionView;
    ImageView iconView;
    
    public BlogRowHolder(View row) {
      this.titleView = (TextView) row.findViewById(R.id.title);
      this.dateView = (TextView) row.findViewById(R.id.date);
      this.descriptionView = (TextView) row.findViewById(R.id.description);
      this.iconView = (ImageView) row.findViewById(R.id.icon);
    }
    
    public void bind(BlogPost post, boolean useHiRes, Context ctx) {
      this.titleView.setText(post.getTitle());
      this.dateView.setText(post.getDate());
      // Some row layouts have no description view
      if (this.descriptionView != null) { 
        this.descriptionView.setText(post.getDescription());
      } 
      
      boolean isTablet = ctx.getResources().getBoolean(R.bool.isTablet);
      // useHiRes picks the high resolution URL, and an empty one falls back to the standard image.
      String url = useHiRes && !TextUtils.isEmpty(post.getImageHiRes()) ? post.getImageHiRes() : post.getImage();

      RequestCreator request = null;
      // On tablets the image is scaled to 460 by 250 pixels; on other devices it loads at its own
      // size, and both paths show R.drawable.empty until the image arrives.
      if (isTablet) {
        final int WIDTH = 460;
        final int HEIGHT = 250;
        request = Picasso.get().load(url);
        request.placeholder(R.drawable.empty);
        request.resize(WIDTH, HEIGHT);
      } else {
        request = Picasso.get().load(url);
        request.placeholder(R.drawable.empty);
      }
      // A recycled row passes the same ImageView again, so this request replaces any earlier
      // Picasso request still pending for that view.
      request.into(this.iconView);
    }
  }

}
