/*
 * Routes link clicks inside a WebView. Video, cart, document, phone and mail links, and any link
 * off the publisher.example domain, are handed to other apps through intents. Links on that domain
 * load in place, or open in a new WebBrowserActivity once a page has finished and openExternally
 * is false. Page starts, finishes, failed loads and most kinds of routed link are reported to an
 * AnalyticsTracker. Each finished page updates the host activity's back and forward controls and
 * runs a script that passes the page's canonical link to a JavaScript object named
 * CanonicalLinkResolver.
 */
package org.telvatra.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.util.Logger;

public class LinkWebViewClient extends WebViewClient {
    
    /**
     * Held weakly so the client does not keep the activity alive; launchIntent and onPageFinished
     * skip their activity work once it has been collected.
     */
    private final WeakReference<Activity> activityRef;
    private AnalyticsTracker tracker;
    /**
     * When false, on-domain links clicked after a page has finished open in a separate
     * WebBrowserActivity instead of this view; the default true keeps them in place.
     */
    private boolean openExternally = true;
    /**
     * Set by the first onPageFinished and never cleared, so the first load and anything it
     * redirects through stay in this WebView even when openExternally is false.
     */
    private boolean pageFinished = false;
    
    public LinkWebViewClient(Activity activity){
        activityRef = new WeakReference<Activity>(activity);
        tracker = new AnalyticsTracker(activity);
    }

    public LinkWebViewClient(Activity activity, boolean openExternally) {
        activityRef = new WeakReference<Activity>(activity);
        tracker = new AnalyticsTracker(activity);
        this.openExternally = openExternally;
    }
    
    /**
     * The intent is dropped silently if the activity has already been collected or no app handles
     * it.
     */
    public void launchIntent(Intent intent) {
        Activity activity = activityRef.get();
        if (activity != null) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Nothing on the device handles it, so the link does nothing.
            }
        }
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);
        tracker.trackPageFinished(url);
        
        pageFinished = true;
        
        // Only WebBrowserActivity and SearchActivity hosts get their navigation buttons updated;
        // any other host is left alone.
        Activity activity = activityRef.get();
        if (activity != null) {
            if (activity instanceof WebBrowserActivity) {
                WebBrowserActivity webActivity = (WebBrowserActivity) activity;
                // The local error page disables navigation, so users cannot step back and forth
                // from it.
                if (url.equals("file:///android_asset/html/error.html")) {
                    webActivity.setNavEnabled(false, false);
                } else {
                    webActivity.setNavEnabled(webview.canGoBack(), webview.canGoForward());
                }
            } else if (activity instanceof SearchActivity) {
                SearchActivity searchActivity = (SearchActivity) activity;
                if (url.equals("file:///android_asset/html/error.html")) {
                    searchActivity.updateNavButtons(false, false);
                } else {
                    searchActivity.updateNavButtons(webview.canGoBack(), webview.canGoForward());
                }
            }
        }
        
        // Pass the page's canonical link, if any, to the CanonicalLinkResolver
        String js = "javascript:window.CanonicalLinkResolver.resolveCanonicalLink("
                + "(function() {" 
                  + "var links = document.head.getElementsByTagName('link');"
                  + "for (var linkidx = 0; linkidx < links.length; linkidx++) {" 
                  + "var linkrel = links[linkidx].getAttribute('rel');"
                  + "if (linkrel && linkrel === 'canonical') {" 
                  + "return links[linkidx].getAttribute('href');"
                  + "}" 
                  + "}" 
                + "})()" 
          +");";


        // A javascript: URL runs the script in the current page instead of navigating; the
        // function returns the href of the first head link whose rel is exactly 'canonical', or
        // undefined if there is none.
        webview.loadUrl(js);
    }
    
    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        super.onPageStarted(webview, url, favicon);
        tracker.trackPage(url);
    }
    
    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        Logger.debug("webError",String.format("Error %d - %s for URL %s", errorCode, description, failingUrl));
        // Loading the error page fires onPageFinished with its URL, which then disables back and
        // forward.
        webview.loadUrl("file:///android_asset/html/error.html");
        // Reports the URL that failed, not the error page that replaces it.
        tracker.trackFailedLoad(failingUrl, description);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself. The first matching branch
        // wins, so a youtube.com link ending in .pdf goes to the video chooser. The checks run on
        // the whole URL string, so a query parameter containing youtube.com also matches.
        Logger.info("WEB", "Should Override Url? " + url);

        if (url.contains("youtube.com")) {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
            videoIntent.setData(Uri.parse(url));
            // A chooser makes the user pick the app each time rather than using a saved default.
            launchIntent(Intent.createChooser(videoIntent, "Watch Video With"));
            return true;
        } else if (url.contains("publisher.example/cart/")) {
            Intent cartIntent = new Intent(Intent.ACTION_VIEW);
            cartIntent.setData(Uri.parse(url));
            launchIntent(Intent.createChooser(cartIntent, "Complete Purchase With"));
            tracker.trackCartAdd(url);
            return true;
        } else if (url.endsWith(".pdf") || url.endsWith(".epub") || url.endsWith(".mobi") || url.endsWith(".zip")) {
            Intent docIntent = new Intent(Intent.ACTION_VIEW);
            docIntent.setData(Uri.parse(url));
            launchIntent(Intent.createChooser(docIntent, "Download File With"));
            tracker.trackDocumentOpen(url);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent phoneIntent = new Intent(Intent.ACTION_VIEW);
            phoneIntent.setData(Uri.parse(url));
            launchIntent(phoneIntent);
            tracker.trackPhoneCall(url);
            return true;
        } else if (MailTo.isMailTo(url)) {
            // Each recipient field goes in as a one-element array holding the whole To or Cc
            // value; Cc is added only when the link has one.
            MailTo mailto = MailTo.parse(url);
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailto.getTo() });
            emailIntent.putExtra(Intent.EXTRA_TEXT   , mailto.getBody());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
            if (mailto.getCc() != null) {
                emailIntent.putExtra(Intent.EXTRA_CC, new String[] { mailto.getCc() });
            }
            // The message/rfc822 type narrows the handlers to mail apps.
            emailIntent.setType("message/rfc822");
            launchIntent(emailIntent);
            tracker.trackMailSend(url);
            return true;     
        } else if (!("." + Uri.parse(url).getHost()).endsWith(".publisher.example")) {
            // handle any links that aren't part of the main site
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            launchIntent(intent);
            return true;
        }

        // Only on-domain links reach this point.
        if (!openExternally && pageFinished) {
            Intent browserIntent = new Intent(activityRef.get(), WebBrowserActivity.class);
            browserIntent.setData(Uri.parse(url));
            launchIntent(browserIntent);
            return true;
        }

        // False lets the WebView load the on-domain link in place.
        return false;
    }
}
