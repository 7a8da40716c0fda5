/*
 * Shows a paged list of blog posts, fetched through ApiRequestTask under "blog" with the filter's
 * display code as suffix, and opens a tapped post in WebBrowserActivity. Each JSON response
 * becomes a BlogPostPage, is stored in pages by page number and appended to the BlogListAdapter.
 * The first page received triggers a request for the page just below it. Scrolling to the end
 * requests the page below the lowest loaded one, with loading and the RequestTracker holding back
 * repeat requests.
 */
package org.telvatra.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.telvatra.app.list.BlogListAdapter;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.comm.ApiRequestTask;
import org.telvatra.app.comm.ApiRequestTask.Builder;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.model.BlogPost;
import org.telvatra.app.model.BlogPostPage;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.list2.BaseListFragment;
import org.telvatra.app.util.Logger;

public class BlogListFragment extends BaseListFragment implements JsonLoadCallback, AbsListView.OnScrollListener {

    private static final String TAG = BlogListFragment.class.getName();

    private TextView headerText;

    private ProgressBar progressBar;

	private boolean isTablet;

	private FilterOption filter;

	/**
	 * Sorted ascending by page number, so the first key is the lowest loaded page;
	 * getNextPageIndex and hasPreviousPage rely on that order.
	 */
	public Map<Integer, BlogPostPage> pages = new TreeMap<Integer, BlogPostPage>();

	public RequestTracker loadedUrls = new RequestTracker();

	private AnalyticsTracker tracker;

	/**
	 * Set by onLoadError and cleared by onLoadFinished and populateList; while it is set, onScroll
	 * requests nothing.
	 */
	private boolean loading = false;

    public static BlogListFragment newInstance(FilterOption filter) {

	    BlogListFragment fragment = new BlogListFragment();

	    Bundle args = new Bundle();
	    args.putParcelable("arg_filter", filter);
	    fragment.setArguments(args);

	    return fragment;
	}
	
	public BlogListFragment() {
	}

	/**
	 * Iterating the map in ascending order and inserting each page at index 0 puts higher page
	 * numbers first while keeping each page's own order: pages 3 and 4 give page 4's posts, then
	 * page 3's. A null map gives an empty list.
	 */
	public List<BlogPost> toPostList(Map<Integer, BlogPostPage> pages) {
		
		List<BlogPost> posts = new ArrayList<BlogPost>();

		if (pages == null) {
			Logger.info(TAG, "returning empty Post List");
			return posts;
		}
		
		Logger.info(TAG, "add all filters");
		for (BlogPostPage page : pages.values()) {
			Logger.info(TAG, "add page " + page.getPageNumber());
			posts.addAll(0, page.getPosts());
		}
		return posts;
	}

	public void appendPage(BlogPostPage page) {
		((BlogListAdapter) this.getListAdapter()).addPosts(page.getPosts());

		// onJsonReceived puts the page into pages before calling this, so size 1 means this is the
		// first page loaded: page 5 arriving first asks for page 4. Page 0 triggers nothing.
		if (page.getPageNumber() > 0 && pages.size() == 1) {
			Builder requestBuilder = ApiRequestTask.newBuilder(getActivity(), this, "blog");
			requestBuilder.setPage(page.getPageNumber() - 1);
			if (filter != null) {
				requestBuilder.setSuffix(filter.getDisplayCode());
			}
			ApiRequestTask task = requestBuilder.build();
			task.execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.isTablet = getResources().getBoolean(R.bool.isTablet);
		this.tracker = new AnalyticsTracker(getActivity());
		if (getArguments() != null) {
			filter = getArguments().getParcelable("arg_filter");
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Logger.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_blog_list, null);
		
	    this.progressBar = (ProgressBar) view.findViewById(R.id.list_download_progress_bar);
	    
        return view;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    
		Logger.info(TAG, "onViewCreated");
		
		super.onViewCreated(view, savedInstanceState);
		
		this.headerText = (TextView) view.findViewById(R.id.latest_posts_text_view);
        
        if (filter != null) {
	        headerText.setText(filter.getLabel());
	    }
		
		this.getListView().setOnScrollListener(this);
	    
	 	// An adapter that already exists is kept when the view is recreated, so posts appended to
	 	// it are not rebuilt from pages.
	 	if (getListAdapter() == null) {
	        setListAdapter(new BlogListAdapter(toPostList(pages), isTablet));
	    }
	 	
	}

	@Override
	public void onItemClicked(AbsListView parent, View v, int position, long id) {
		super.onItemClicked(parent, v, position, id);
		
		BlogPost post = (BlogPost) parent.getItemAtPosition(position);
		
		Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
		
		ArrayList<BlogPost> blogPosts = new ArrayList<BlogPost>();
		
		// The posts passed on run from the highest page number down, each page in its own order,
		// so the browser can step through them; the whole page map also goes along as "data".
		ArrayList<Integer> keys = new ArrayList<Integer>(pages.keySet()); 
		Collections.sort(keys);

		// Newest page first
		for (int i = keys.size() - 1; i >= 0; i--) {
			blogPosts.addAll(pages.get(keys.get(i)).getPosts());
		}

		intent.putExtra("blogPosts", blogPosts);
		intent.putExtra("currentPost", post);
		intent.putExtra("showBlogNav", true);
		intent.putExtra("data", (Serializable) pages);
		
		if (this.filter != null) {
			intent.putExtra("headerTitle", this.filter.getLabel());
			intent.putExtra("filter", this.filter);
		} else {
			intent.putExtra("headerTitle", getString(R.string.list_header_latest_posts));
		}
		intent.setData(Uri.parse(post.getUrl()));
		
		startActivity(intent);
	    
	    tracker.trackSelection("Blog", position);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.loading) return;
		// Proceeds only when the last visible row reaches the end: first 10 plus 5 visible against
		// a total of 15 passes, while a total of 16 does not.
		if (!((firstVisibleItem + visibleItemCount) >= (totalItemCount))) return;
		if (!hasPreviousPage()) return;
		int pageIndex = getNextPageIndex();
		Builder requestBuilder = ApiRequestTask.newBuilder(getActivity(), this, "blog");
		requestBuilder.setPage(pageIndex);
		if (filter != null) {
			requestBuilder.setSuffix(filter.getDisplayCode());
		}
		ApiRequestTask task = requestBuilder.build();
		// onScroll fires again and again at the bottom; the pending check on the built URL keeps
		// one page from being requested twice while it is in flight.
		if (!loadedUrls.isPending(task.getUrl())) {
			Logger.info(TAG, String.format("onScroll - first: %d, visible: %d, total: %d", firstVisibleItem, visibleItemCount, totalItemCount));
			task.execute();			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void populateList() {
        // Clears loading, pages and the adapter before calling onCallbackRequested, so the next
        // response that arrives is treated by appendPage as the first page.
        loading = false;
        pages.clear();
        ((BlogListAdapter) getListAdapter()).clear();
		onCallbackRequested();
	}

	@Override
	public void onJsonReceived(JSONObject json) {
		BlogPostPage page = new BlogPostPage(json);
		pages.put(page.getPageNumber(), page);
        appendPage(page);
	}

	@Override
	public void onLoadStarted(String url) {
		loadedUrls.startRequest(url);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadError(String url) {
		// Sets loading, which makes onScroll return at once until onLoadFinished or populateList
		// clears it.
		loading = true;
		loadedUrls.finishRequest(url);
		loadedUrls.showErrorDialog(getActivity());
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onLoadFinished(String url) {
		loading = false;
		loadedUrls.finishRequest(url);
		progressBar.setVisibility(View.GONE);
    }
	
	public int getNextPageIndex() {

		// Returns the lowest loaded page number minus one: with pages 4 and 5 loaded the result is
		// 3. With nothing loaded it is -1, which onScroll passes to setPage unchanged.
		if (pages.isEmpty()) return -1;

		int pageIndex = pages.keySet().iterator().next();

		return pageIndex - 1;
	}

	public boolean hasPreviousPage() {

		// True on an empty map so that a first request can still go out; otherwise true only while
		// the lowest loaded page is above 0.
		if (pages.isEmpty()) return true;

		int pageIndex = pages.keySet().iterator().next();

		return pageIndex > 0;
	}
}
