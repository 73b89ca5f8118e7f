/*
 * Plays a single stream described by AVParameters through android.media.MediaPlayer and forwards
 * the player's events to a MediaPlayerObserver. init sets the source, volume, scaling mode and
 * listeners, then prepares asynchronously, and the prepared listener starts playback. Video output
 * is attached whenever a player and a valid surface both exist, so setRenderView and init can be
 * called in either order. Because init reads the display mode, setMixedStreamDisplayMode must be
 * called before init. dispose releases the player and returns the state to UINT.
 */
package com.baijiayun.blive.player;

import android.content.Context;
import android.media.PlaybackParams;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.utils.LogUtil;

import java.util.List;

/**
 * rtmp 流播放器，由系统播放器 {@link android.media.MediaPlayer} 解码播放
 * @hide
 */
public class MediaPlayer {
  private final static String TAG = "bjyrtc-MediaPlayer";

  /**
   * init moves UINT to CREATING, and preparation moves it to PLAYING. pause and resume toggle
   * between PLAYING and PAUSED, the error listener sets ERROR, and dispose returns to UINT.
   */
  public enum PLAYER_STATE {
    UINT,
    CREATING,
    PLAYING,
    PAUSED,
    ERROR
  }

  /**
   * 播放参数
   */
  public static class AVParameters {
    public String uid;
    public String url;
    public BLiveView view;
    public int sessType;
    public boolean enableAudio;
    public boolean enableVideo;
    public boolean isAutoClose;
    public float bufferTcp;

    public AVParameters(String uid, String url, BLiveView view, int sessType, boolean enableAudio,
                        boolean enableVideo, boolean isAutoClose, float bufferTcp) {
      this.uid = uid;
      this.url = url;
      this.view = view;
      this.sessType = sessType;
      this.enableAudio = enableAudio;
      this.enableVideo = enableVideo;
      this.isAutoClose = isAutoClose;
      this.bufferTcp = bufferTcp;
    }
  }

  private final AVParameters mParams;
  /**
   * Null before init and after dispose, and every accessor checks for null first.
   */
  private volatile android.media.MediaPlayer mPlayer;
  private volatile PLAYER_STATE mState = PLAYER_STATE.UINT;
  /**
   * Set and cleared by the buffering-start and buffering-end info events.
   */
  private volatile boolean mBuffering;
  private MediaPlayerObserver mObserver;
  private SurfaceHolder mHolder;
  /**
   * Read only in init; 1 crops the video to fill the surface, and any other value fits the whole
   * frame.
   */
  private int mDisplayMode;
  /**
   * Frame count and time of the previous getVideoOutputFps call. The first call measures from
   * construction.
   */
  private long mLastFrames;
  private long mLastFpsTime = SystemClock.elapsedRealtime();

  /**
   * Attaches the player when the surface appears and detaches it when the surface goes away, so
   * the player never keeps drawing to a destroyed surface.
   */
  private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      attachDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      if (mPlayer != null) {
        mPlayer.setDisplay(null);
      }
    }
  };

  public MediaPlayer(AVParameters params) {
    mParams = params;
  }

  /**
   * 设置流地址并异步准备播放，地址不被接受时返回 false
   */
  public boolean init(Context context) {
    android.media.MediaPlayer player = new android.media.MediaPlayer();
    try {
      // On failure, the new player is released and mPlayer and mState are left as they were.
      player.setDataSource(mParams.url);
    } catch (Exception e) {
      LogUtil.e(TAG, "url refused: " + mParams.url + ", " + e);
      player.release();
      return false;
    }
    // With audio disabled the stream is still decoded, but at zero volume.
    float volume = mParams.enableAudio ? 1.0f : 0.0f;
    player.setVolume(volume, volume);
    player.setVideoScalingMode(mDisplayMode == 1 ? android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            : android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    player.setOnPreparedListener(mp -> {
      mp.start();
      mState = PLAYER_STATE.PLAYING;
      if (mObserver != null) {
        mObserver.onPrepared();
      }
    });
    player.setOnErrorListener((mp, what, extra) -> {
      mState = PLAYER_STATE.ERROR;
      if (mObserver != null) {
        mObserver.onError(what, extra);
      }
      // Returning true marks the error as handled, so the platform does not also call the
      // completion listener.
      return true;
    });
    player.setOnInfoListener((mp, what, extra) -> {
      if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
        mBuffering = true;
      } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
        mBuffering = false;
      }
      return false;
    });
    player.setOnVideoSizeChangedListener((mp, width, height) -> {
      if (mObserver != null) {
        mObserver.onVideoSizeChanged(width, height);
      }
    });
    player.setOnCompletionListener(mp -> {
      if (mObserver != null) {
        mObserver.onCompletion();
      }
    });
    player.setOnSeekCompleteListener(mp -> {
      if (mObserver != null) {
        mObserver.onSeekComplete();
      }
    });
    player.setOnBufferingUpdateListener((mp, percent) -> {
      if (mObserver != null) {
        mObserver.onBufferingUpdate(percent);
      }
    });
    // mPlayer is assigned before attachDisplay, which reads it, and before preparation starts.
    mPlayer = player;
    attachDisplay();
    player.prepareAsync();
    mState = PLAYER_STATE.CREATING;
    return true;
  }

  public void setObserver(MediaPlayerObserver observer) {
    mObserver = observer;
  }

  /**
   * 设置画面承载控件，关闭视频时不显示画面
   */
  public void setRenderView(BLiveView view) {
    if (mHolder != null) {
      mHolder.removeCallback(mSurfaceCallback);
    }
    mHolder = null;
    if (mParams.enableVideo && view != null && view.getView() instanceof SurfaceView) {
      mHolder = ((SurfaceView) view.getView()).getHolder();
      mHolder.addCallback(mSurfaceCallback);
      attachDisplay();
    }
  }

  private void attachDisplay() {
    // A holder whose surface is missing or not yet valid is skipped until surfaceCreated fires.
    if (mPlayer != null && mHolder != null && mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
      mPlayer.setDisplay(mHolder);
    }
  }

  /**
   * 0 为完整显示画面，1 为裁剪填满
   */
  public void setMixedStreamDisplayMode(int mode) {
    mDisplayMode = mode;
  }

  // The platform player picks its decoder and threads itself, and keeps no report or CDN settings.
  public void enableMediaCodec(boolean enable) {
  }

  public void setDecodeThreadCount(int threadCount) {
  }

  public void setReportParams(String appId, String roomId, String userId, String userNumber, String reportUrl,
                              String queryIpUrl, String publicIp) {
  }

  public void setStreamAddedInfo(List<StreamResolution> streamResolutionList, int timeout) {
  }

  public PLAYER_STATE getState() {
    return mState;
  }

  public String getId() {
    return mParams.uid;
  }

  public int getVideoWidth() {
    return mPlayer == null ? 0 : mPlayer.getVideoWidth();
  }

  public int getVideoHeight() {
    return mPlayer == null ? 0 : mPlayer.getVideoHeight();
  }

  public long getCurrentPosition() {
    return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
  }

  public long getDuration() {
    return mPlayer == null ? 0 : mPlayer.getDuration();
  }

  public void pause() {
    // Only a playing player can be paused, and only a paused one can be resumed. Calls in any
    // other state do nothing.
    if (mPlayer != null && mState == PLAYER_STATE.PLAYING) {
      mPlayer.pause();
      mState = PLAYER_STATE.PAUSED;
    }
  }

  public void resume() {
    if (mPlayer != null && mState == PLAYER_STATE.PAUSED) {
      mPlayer.start();
      mState = PLAYER_STATE.PLAYING;
    }
  }

  public void seekTo(int ms) {
    if (mPlayer != null) {
      mPlayer.seekTo(ms);
    }
  }

  public void setSpeed(float speed) {
    if (mPlayer != null) {
      // On the platform player, setting a non-zero speed also starts playback, so a paused player
      // is paused again to keep its state.
      mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
      if (mState == PLAYER_STATE.PAUSED) {
        mPlayer.pause();
      }
    }
  }

  /**
   * 播放器缓冲中即音频队列已空
   */
  public boolean isAudioQueueEmpty() {
    return mBuffering;
  }

  /**
   * 自上次读取以来输出的视频帧率
   */
  public synchronized float getVideoOutputFps() {
    android.media.MediaPlayer player = mPlayer;
    PersistableBundle metrics = player == null ? null : player.getMetrics();
    long frames = metrics == null ? 0 : metrics.getInt(android.media.MediaPlayer.MetricsConstants.FRAMES);
    long now = SystemClock.elapsedRealtime();
    float fps = now > mLastFpsTime ? (frames - mLastFrames) * 1000.0f / (now - mLastFpsTime) : 0.0f;
    mLastFrames = frames;
    mLastFpsTime = now;
    return fps;
  }

  /**
   * Removes the surface callback first so it cannot attach a released player. It clears mPlayer
   * before release so that later calls see null. Calling it a second time does nothing further.
   */
  public void dispose() {
    if (mHolder != null) {
      mHolder.removeCallback(mSurfaceCallback);
      mHolder = null;
    }
    android.media.MediaPlayer player = mPlayer;
    mPlayer = null;
    if (player != null) {
      player.release();
    }
    mState = PLAYER_STATE.UINT;
  }
}
