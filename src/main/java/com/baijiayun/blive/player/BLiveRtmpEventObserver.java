/*
 * Abstract callback set the engine calls with per-stream playback events, each carrying a stream
 * id and most the session type; a subclass must implement all eight.
 */
package com.baijiayun.blive.player;

import com.baijiayun.blive.context.BLiveError;

/**
 * BRTC Rtmp playAV 回调
 * @hide
 */
public abstract class BLiveRtmpEventObserver {
  public BLiveRtmpEventObserver() {

  }

    /**
     * Raised every 2 s from the freeze checker's Timer thread while a stream looks stalled.
     */
    public abstract void onRtmpLag(String user);
    public abstract void onOccurError(BLiveError error, String user);
    public abstract void onRemoteVideoAvailable(String user, int sessionType);
    public abstract void onFirstFrameAvailable(String user, int sessionType);
    public abstract void onFrameResolutionChanged(int width, int height, int rotation, int sessionType, String uid);
    public abstract void onCompletion(String user, int sessionType);
    public abstract void onSeekComplete(String user, int sessionType);
    public abstract void onBufferingUpdate(String user, int sessionType, int percent);
}
