package org.telvatra.app;

import org.json.JSONObject;

/**
 * Load lifecycle callbacks. The implementations shown receive the request URL in onLoadStarted.
 */
public interface JsonLoadCallback {
    public void onJsonReceived(JSONObject json);

    public void onLoadError(String message);

    public void onLoadCancelled(String message);

    public void onLoadStarted(String message);
}
