/*
 * Shows one blog post in a WebView, with menu actions for back, forward, share, and up and down
 * steps through a list of posts. The host fills posts, pages, currentPost and filter through the
 * setters. Stepping up loads the next post in that list and, near its end, fetches the page below
 * the lowest loaded one; the JSON arrives in onJsonReceived and extends posts. A JavaScript bridge
 * reports the page's canonical link through onResult, and sharing prefers that link. The menu
 * items exist only after onCreateOptionsMenu, so the enable methods need it to have run.
 */
package org.telvatra.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.comm.ApiRequestTask;
import org.telvatra.app.comm.ApiRequestTask.Builder;
import org.telvatra.app.comm.RequestTracker;
import org.telvatra.app.model.BlogPost;
import org.telvatra.app.model.BlogPostPage;
import org.telvatra.app.model.FilterOption;
import org.telvatra.app.util.Logger;
import org.telvatra.app.web.LinkBridge;
import org.telvatra.app.web.ProgressChromeClient;
import org.telvatra.app.web.StringCallback;

public class WebBrowserFragment extends Fragment implements StringCallback, JsonLoadCallback {

	private static final String TAG = WebBrowserActivity.class.getName();

	private ProgressBar progressBar;
	
	private TextView headerText;
	
	private WebView webView;
	
	private MenuItem backItem, forwardItem, shareItem;
	
	private MenuItem navUpItem, navDownItem;
	
	private FilterOption filter;

    /**
     * onResult replaces this when the bridge reports a link; getShareUrl treats "NONE" as no link.
     */
    private String canonicalUrl = "NONE";

	/**
	 * Kept from the last share so that onActivityResult can report it after the chooser returns.
	 */
	private String shareUrl = "";

	private AnalyticsTracker tracker;

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView, ProgressBar progressBar) {
        webView.getSettings().setUserAgentString("Publisher/1.5 (A)");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		// The bridge gets this fragment as its StringCallback, so a link the page sends reaches
		// onResult.
		webView.addJavascriptInterface(new LinkBridge(this), "CanonicalLinkResolver");

		// The client is given whether this fragment has an options menu, as decided in onCreate.
		webView.setWebViewClient(new LinkWebViewClient(getActivity(), hasOptionsMenu()));
		webView.setWebChromeClient(new ProgressChromeClient(progressBar));
    }

    public static WebBrowserFragment newInstance(boolean hasActionBar) {
    	WebBrowserFragment webBrowserFragment = new WebBrowserFragment();
    	Bundle args = new Bundle();
    	// onCreate reads this back for setHasOptionsMenu; when there are no arguments, it uses
    	// true.
    	args.putBoolean("hasOptionsMenu", hasActionBar);
    	webBrowserFragment.setArguments(args);
    	return webBrowserFragment;
    }

	private boolean navVisible = false;

    /**
     * Icon alpha values out of 255, used for disabled and enabled menu items.
     */
    private int dimmedAlpha = 50, fullAlpha = 255;

	public void clearBrowser() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl("about:blank");
    }

    @Override
	public void onResult(String canonicalUrl) {
        this.canonicalUrl = canonicalUrl;
    }

    // Prefers the canonical link reported by the page, else the current URL on the public host.
    public String getShareUrl(WebView webView) {
		if (canonicalUrl != "NONE") {
            return canonicalUrl;
        }
		String webViewUrl = webView.getUrl();
		if (webViewUrl != null) {
			// With no canonical link, the current URL is shared with the app host swapped for the
			// public one. A null URL gives null, and the share action then does nothing.
			return webViewUrl.replace("phone-app.publisher.example", "www.publisher.example");
		} else {
			Logger.info(TAG, "No canonical or webView url found for sharing");
		}
		return null;
	}

	public void setPosts(ArrayList<BlogPost> posts) {
		// Keeps the caller's list object, so later appendPage calls add to that same list.
		this.posts = posts;
	}
	
	public void setPages(Map<Integer, BlogPostPage> pages) {
		this.pages = pages;
	}

	private ArrayList<BlogPost> posts = new ArrayList<BlogPost>();
	
	private Map<Integer, BlogPostPage> pages = new TreeMap<Integer, BlogPostPage>();
	
	private RequestTracker loadedUrls = new RequestTracker();

	@Override
	public void onJsonReceived(JSONObject json) {
		BlogPostPage page = new BlogPostPage(json);
		pages.put(page.getPageNumber(), page);
        appendPage(page);
	}
	
	public void setCurrentPost(BlogPost currentPost) {
		this.currentPost = currentPost;
	}
	
	private BlogPost currentPost;

	/**
	 * Adds the page's posts at the end of posts, after the entries already there. A first page
	 * above 0 also triggers a request for the page number below it.
	 */
	public void appendPage(BlogPostPage page) {
		
		posts.addAll(page.getPosts());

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
	
	public void setFilter(FilterOption filter) {
		this.filter = filter;
	}

    /**
     * Needs onCreateOptionsMenu to have run, or backItem is null. Enabled items draw at alpha 255,
     * disabled ones at 50.
     */
    public void setBackEnabled(boolean enabled) {
		backItem.setEnabled(enabled);
		int alpha = enabled ? fullAlpha : dimmedAlpha;
		backItem.getIcon().setAlpha(alpha);
	}
	
	public void setForwardEnabled(boolean enabled) {
		forwardItem.setEnabled(enabled);
		int alpha = enabled ? fullAlpha : dimmedAlpha;
		forwardItem.getIcon().setAlpha(alpha);
	}
	
	public void setNavEnabled(boolean backEnabled, boolean forwardEnabled) {
		setBackEnabled(backEnabled);
		setForwardEnabled(forwardEnabled);
	}
	
	/**
	 * Sorting in descending order puts the lowest page number last, so the result is that number
	 * minus one: pages 5 and 7 give 4. An empty map gives -1.
	 */
	public int getOldestPageIndex() {
		if (pages.isEmpty()) {
			return -1;
		}
		List<BlogPostPage> pageList = new ArrayList<BlogPostPage>(pages.values());
	    Collections.sort(pageList, new Comparator<BlogPostPage>() {
	        @Override
	        public int compare(BlogPostPage p1, BlogPostPage p2) {
	            return p2.getPageNumber() - p1.getPageNumber();
	        }
	    });
	    return pageList.get(pageList.size() - 1).getPageNumber() - 1;
	}
	
	/**
	 * True when nothing is loaded; otherwise true only while the lowest loaded page is above 0, so
	 * reaching page 0 ends the paging.
	 */
	public boolean hasPreviousPage() {
		if (pages.isEmpty()) {
			return true;
		}
		List<BlogPostPage> pageList = new ArrayList<BlogPostPage>(pages.values());
	    Collections.sort(pageList, new Comparator<BlogPostPage>() {
	        @Override
	        public int compare(BlogPostPage p1, BlogPostPage p2) {
	            return p2.getPageNumber() - p1.getPageNumber();
	        }
	    });
	    return pageList.get(pageList.size() - 1).getPageNumber() > 0;
	}
	
	/**
	 * Invalidating the menu reruns onCreateOptionsMenu, which reads navVisible to show or hide the
	 * up and down items.
	 */
	public void setNavVisible(boolean navVisible) {
		this.navVisible = navVisible;
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onLoadStarted(String url) {
		loadedUrls.startRequest(url);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadError(String url) {
		// Nothing here restarts the paging, so the next step near the end tries the page again.
		loading = false;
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
	 
	private boolean loading = false;
	
	/**
	 * Called from the up step near the end of posts. The pending check on the built URL stops a
	 * second request for a page that is already in flight.
	 */
	private void loadNextPage() {
		if (loading) return;
		if (!hasPreviousPage()) return;
		int pageIndex = getOldestPageIndex();
		Builder requestBuilder = ApiRequestTask.newBuilder(getActivity(), this, "blog");
		requestBuilder.setPage(pageIndex);
		if (filter != null) {
			requestBuilder.setSuffix(filter.getDisplayCode());
		}
		ApiRequestTask task = requestBuilder.build();
		if (!loadedUrls.isPending(task.getUrl())) {
			task.execute();
		}
	}
	
	public void loadUrl(String url) {
		// Installs a fresh client before each load, built with the current hasOptionsMenu value.
		webView.setWebViewClient(new LinkWebViewClient(getActivity(), hasOptionsMenu()));
		webView.loadUrl(url);
	}
	
	public void setHeaderText(String text) {
		// A null text hides the header instead of showing it empty.
		if (text == null) {
			headerText.setVisibility(View.GONE);
		} else {
			headerText.setText(text);
			headerText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the code the share action starts its chooser with.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			tracker.trackShare(shareUrl);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			setHasOptionsMenu(args.getBoolean("hasOptionsMenu", true));
		} else {
			setHasOptionsMenu(true);
		}
	    this.tracker = new AnalyticsTracker(getActivity());
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_actions, menu);
        
        backItem  = menu.findItem(R.id.action_back);
        forwardItem = menu.findItem(R.id.action_forward);
        shareItem = menu.findItem(R.id.action_share);
        
        navUpItem = menu.findItem(R.id.blog_nav_up);
        navDownItem = menu.findItem(R.id.blog_nav_down);
        
        // Search screens get the dark variants of these icons.
        if (getActivity().getClass() == SearchActivity.class) {
        	backItem.setIcon(R.drawable.navigation_back_dark);
        	forwardItem.setIcon(R.drawable.navigation_forward_dark);
        	shareItem.setIcon(R.drawable.ic_action_share_dark);
        }
		
        if (navVisible) {
        	// indexOf gives -1 when currentPost is not in posts. With 10 posts, index 9 dims up,
        	// index 4 enables both, and index 0 or -1 dims down.
        	int currentPosition = posts.indexOf(currentPost);
        	
        	if (currentPosition + 1 >= posts.size()) {
        		navUpItem.setEnabled(false);
        		navUpItem.getIcon().setAlpha(dimmedAlpha);
        	} else if (currentPosition > 0) {
        		navUpItem.setEnabled(true);
        		navUpItem.getIcon().setAlpha(fullAlpha);
        		navDownItem.setEnabled(true);
        		navDownItem.getIcon().setAlpha(fullAlpha);
        	} else {
        		navDownItem.setEnabled(false);
        		navDownItem.getIcon().setAlpha(dimmedAlpha);
        	}
        } else {
        	navUpItem.setEnabled(false);
        	navUpItem.setVisible(false);
        	navDownItem.setEnabled(false);
        	navDownItem.setVisible(false);
        }
        
        // Back and forward start disabled whatever the history is; callers can turn them on
        // through setNavEnabled.
        setNavEnabled(false, false);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_web_browser, parent, false);
		
		this.progressBar = (ProgressBar) view.findViewById(R.id.content_progress_bar);
		this.webView = (WebView) view.findViewById(R.id.web_browser);
	    this.headerText = (TextView) view.findViewById(R.id.web_view_header_text);
        this.configureWebView(webView, progressBar);
		
		// Hand downloads over to an external viewer
		webView.setDownloadListener(new DownloadListener() {
			 @Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				 Intent intent = new Intent(Intent.ACTION_VIEW);
				 intent.setData(Uri.parse(url));
				 startActivity(intent);
			 }
		});

		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	    switch (id) {
	    // The home button closes the hosting activity.
	    case android.R.id.home:
	    	getActivity().finish();
	        return true;
	    case R.id.action_back:
	    	if (webView.canGoBack()) {
	    		webView.goBack();
	    	}
	        return true;
	    case R.id.action_forward:
	    	if (webView.canGoForward()) {
	    		webView.goForward();
	    	}
	        return true;
	    case R.id.action_share:
	    	
	    	// A null result leaves the action handled but shares nothing.
	    	shareUrl = getShareUrl(webView);
	    	
	    	if (shareUrl == null) {
	    		return true;
	    	}
	    	
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
	        startActivityForResult(Intent.createChooser(sendIntent, "Share via"), 1);
	        return true;
	    case R.id.blog_nav_up:
	    	// Up moves to the next index in posts, and the checks below use the index from before
	    	// the move. From index 8 of 10, the post at 9 loads and up stays enabled. Because 8 >=
	    	// 10 - 2, the next page is also requested.
	    	int currentPosition = posts.indexOf(currentPost);
	    	if (currentPosition < posts.size() - 1) {
	    		loadUrl(posts.get(currentPosition + 1).getUrl());
	    		currentPost = posts.get(currentPosition + 1);
	    	}
	    	
	    	if (currentPosition + 1 >= posts.size()) {
	    		navUpItem.setEnabled(false);
	    		navUpItem.getIcon().setAlpha(dimmedAlpha);
	    	} else {
	    		navUpItem.setEnabled(true);
	    		navUpItem.getIcon().setAlpha(fullAlpha);
	    	}
	    	
	    	if (currentPosition >= 0) {
	    		navDownItem.setEnabled(true);
		    	navDownItem.getIcon().setAlpha(fullAlpha);
	    	}
	    	
	    	if (currentPosition >= posts.size() - 2) {
	    		loadNextPage();
	    	}
	    	
	    	return true;
	    case R.id.blog_nav_down:
	    	int previousPosition = posts.indexOf(currentPost);
	    	// Down moves to the previous index: moving from 1 to 0 gives 1 - 1 <= 0, which dims
	    	// down. Up is enabled whenever the old index is below the list size, which includes
	    	// -1.
	    	if (previousPosition > 0) {
	    		loadUrl(posts.get(previousPosition - 1).getUrl());
	    		currentPost = posts.get(previousPosition - 1);
	    	}
	    	
	    	if (previousPosition - 1 <= 0) {
	    		navDownItem.setEnabled(false);
	    		navDownItem.getIcon().setAlpha(dimmedAlpha);
	    	} else {
	    		navDownItem.setEnabled(true);
	    		navDownItem.getIcon().setAlpha(fullAlpha);
	    	}
	    	
	    	if (previousPosition < posts.size()) {
	    		navUpItem.setEnabled(true);
		    	navUpItem.getIcon().setAlpha(fullAlpha);
	    	}
	    	
	    	return true;
	    default:
	    	Logger.debug("uiEvent", "No matching menu item for selection event");
	    	return super.onOptionsItemSelected(item);
		}
	}
}
