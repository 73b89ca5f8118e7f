package com.baijiayun.blive.player;

import java.util.Timer;
import java.util.TimerTask;

/**
 * statistics rtmp audio and video frame lag
 */
public class StreamQualityRtmp {
  private final String TAG = "StreamQualityRtmp";
  private String mUserId;
  private MediaPlayer mPlayer;
  private Timer mReportTimer;
  private StreamQualityRtmpEvent mStreamQualityRtmpEvent;
  /**
   * Implementations receive calls on this checker's Timer thread.
   */
  public interface StreamQualityRtmpEvent {
    void onRemoteFrameFreeze(String userId);
  }

  public StreamQualityRtmp(String userId, MediaPlayer mediaPlayer) {
    mUserId = userId;
    mPlayer = mediaPlayer;
  }

  /**
   * This must be set before startCheckFreeze, because the timer task calls it without checking for
   * null.
   */
  public void addStreamQualityRtmpEvent(StreamQualityRtmpEvent event) {
    mStreamQualityRtmpEvent = event;
  }

  //start checkFreeze
  public void startCheckFreeze() {
    // A second start while the timer is running has no effect.
    if (mReportTimer == null) {
      mReportTimer = new Timer();
      // The first check runs at once, then every 2000 ms.
      mReportTimer.schedule(new TimerTask() {
        public void run() {
          //An empty audio queue or a video output below 5 fps counts as a freeze
          if (mPlayer.isAudioQueueEmpty() || (mPlayer.getVideoOutputFps() < 5.0f)) {
            mStreamQualityRtmpEvent.onRemoteFrameFreeze(mUserId);
          }
        }
      }, 0, 2 * 1000);
    }
  }

  //Stop checkFreeze
  public void stopCheckFreeze() {
    // The timer is cleared so that startCheckFreeze can schedule a new one.
    if (mReportTimer != null) {
      mReportTimer.cancel();
      mReportTimer.purge();
      mReportTimer = null;
    }
  }
}
