package org.telvatra.app;

import org.json.JSONObject;

/**
 * Load lifecycle callbacks, each given the request URL. On success onLoadFinished comes just
 * before onJsonReceived.
 */
public interface JsonLoadCallback {
    public void onJsonReceived(JSONObject json);

    public void onLoadError(String url);

    public void onLoadFinished(String url);

    public void onLoadStarted(String url);
}
