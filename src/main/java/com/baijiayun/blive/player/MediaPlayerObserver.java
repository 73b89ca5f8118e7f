/*
 * Events from a single MediaPlayer; the engine turns each into observer calls tagged with stream
 * id and session type.
 */
package com.baijiayun.blive.player;

/**
 * @hide
 */
public interface MediaPlayerObserver {
    void onPrepared();
    void onError(int what, int extra);
    void onVideoSizeChanged(int width, int height);
    void onCompletion();
    void onSeekComplete();
    void onBufferingUpdate(int percent);
}
