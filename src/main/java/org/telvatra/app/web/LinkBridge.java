package org.telvatra.app.web;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface through which a page reports its canonical link.
 */
public class LinkBridge {

    private final StringCallback callback;

    public LinkBridge(StringCallback callback) {
        this.callback = callback;
    }

    /**
     * A page without a canonical link passes undefined, which reports "NONE".
     */
    @JavascriptInterface
    public void resolveCanonicalLink(String link) {
        callback.onResult(link == null || link.isEmpty() || link.equals("undefined") ? "NONE" : link);
    }
}
