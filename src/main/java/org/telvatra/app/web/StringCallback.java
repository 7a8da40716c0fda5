package org.telvatra.app.web;

/**
 * Receives a string result, such as the canonical link a page reports.
 */
public interface StringCallback {
    void onResult(String result);
}
