/*
 * Receives the two outcomes of preparing media: ready to start, or failed.
 */
package org.telvatra.app.media;

public interface PlaybackCallback {
    void onPlaybackReady();
    void onPlaybackError();
}
