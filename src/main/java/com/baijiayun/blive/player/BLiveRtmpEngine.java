/*
 * Manages RTMP playback with one player per stream id, plus a freeze checker per stream and the
 * parameters each player was started with. playAV builds, configures and stores the player and its
 * checker. playAVClose and dispose tear them down. stopOrRestartAvStream disposes players but
 * keeps their parameters, then rebuilds them by calling playAV again. Player errors are retried
 * through that stop-then-restart pair with a growing delay, and events go to the single registered
 * observer. Report settings, decode threads, buffer, display mode and stream info are copied into
 * a player only when it is created, so they must be set before playAV.
 */
package com.baijiayun.blive.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.blive.context.BLiveError;
import com.baijiayun.blive.network.ReportManager;
import com.baijiayun.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * rtmp 直播视频画面管理
 * @hide
 */
public class BLiveRtmpEngine
        implements
            StreamQualityRtmp.StreamQualityRtmpEvent {
  private final static String TAG = "bjyrtc-BJYRtmpEngine";

  /**
   * Process-wide single instance, created lazily by getInstance.
   */
  private static BLiveRtmpEngine mInstance;
  /**
   * Application context captured by the first getInstance call; used to init players and to build
   * replacement render views.
   */
  private static Context mContext;

  /**
   * Live players keyed by stream id; an entry exists only from a successful init in playAV until
   * that player is disposed.
   */
  private ConcurrentHashMap<String, MediaPlayer> mediaPlayerList = new ConcurrentHashMap<>();
  /**
   * Start parameters keyed by stream id. Unlike the player map, entries survive an automatic stop
   * so the stream can be replayed; only playAV, playAVClose and dispose remove them.
   */
  private HashMap<String, MediaPlayer.AVParameters> mAVParams = new HashMap<>();
  /**
   * Each checker owns a Timer, so every removal path calls stopCheckFreeze before dropping it to
   * end its polling of the player.
   */
  private ConcurrentHashMap<String, StreamQualityRtmp> mRemoteCalculator = new ConcurrentHashMap<>();  //检测remoteuid的卡顿
  private BLiveRtmpEventObserver mRtmpEventObserver = null;
  /**
   * Passed into the AVParameters of each new player, so changing it affects only players created
   * afterwards.
   */
  private float mBufferTcp;
  /**
   * Applied to each new player at creation; running players keep the mode they started with.
   */
  private int mDisplayMode = 0;
  /**
   * Consecutive error retries per stream id; raised by the delayed retry in onError and reset to 0
   * in onPrepared when an observer is set.
   */
  private ConcurrentHashMap<String, Integer> restartTimes = new ConcurrentHashMap<>();
  private String appId = "";
  private String roomId = "";
  private String userId = "";
  private String userNumber = "";
  private String reportUrl = "";
  private String publicIp = "";
  private String queryIpUrl = "";
  /**
   * Stays 0 until set; setDecodeThreadCount is called on a new player only when this is positive.
   */
  private int decodeThreadCount;
  private List<StreamResolution> streamResolutionList=new ArrayList<>();
  /**
   * Passed with streamResolutionList to each new player; 1 until setStreamAddedInfo replaces it.
   */
  private int timeout=1;

  /**
   * Double-checked locking creates the instance once; the context given on later calls is ignored,
   * and the application context is kept rather than the caller's.
   */
  public static BLiveRtmpEngine getInstance(Context context) {
    if (mInstance == null) {
      synchronized (BLiveRtmpEngine.class) {
        if (mInstance == null) {
          mContext = context.getApplicationContext();
          mInstance = new BLiveRtmpEngine();
        }
      }
    }
    return mInstance;
  }

  /**
   * Values are only stored here; each player created afterwards receives them through its own
   * setReportParams.
   */
  public void setReportParams(String appId, String roomId, String userId, String userNumber, String reportUrl, String queryIpUrl, String publicIp) {
    this.appId = appId;
    this.roomId = roomId;
    this.userId = userId;
    this.userNumber = userNumber;
    this.reportUrl = reportUrl;
    this.queryIpUrl = queryIpUrl;
    this.publicIp = publicIp;
  }

  public void setDecodeThreadCount(int threadCount) {
    this.decodeThreadCount = threadCount;
  }

  /**
   * 设置事件监听
   *
   * @param listener
   */
  public void setRtmpEngineObserver(BLiveRtmpEventObserver listener) { mRtmpEventObserver = listener; }

  /**
   * 设置流添加信息
   * @param streamResolutionList
   * @param timeout
   */
  public void setStreamAddedInfo(List<StreamResolution> streamResolutionList,int timeout){
    // The list reference itself is stored and handed to each later player.
    this.streamResolutionList=streamResolutionList;
    this.timeout=timeout;
  }

  /**
   * 播放远端视频和音频
   *
   * @param uid     流id
   * @param view    显示的ViewGroup
   */
  public void playAV(String uid, String url, boolean enableAudio, boolean enableVideo, BLiveView view, int sess) {
    long curTime = System.currentTimeMillis();
    LogUtil.i(TAG, "playAV, uid=" + uid + ", url=" + url + ", a=" + enableAudio +
            ", v=" + enableVideo + ", sessionType="+ sess +", canvas=" + view);

    // The startPlay report is sent before the arguments are checked, so a call rejected just below
    // is still reported as a successful startPlay.
    JsonObject logData = new JsonObject();
    logData.addProperty("mixStreamId", uid);
    logData.addProperty("url", url);
    logData.addProperty("videoOn", enableVideo);
    logData.addProperty("audioOn", enableAudio);
    logData.addProperty("decodeThreadCount", decodeThreadCount);
    ReportManager.getInstance().reportRetrofit("apiAction", "startPlay", curTime, BLiveActions.SUCCESS, curTime, curTime, "", 200, logData, BLiveActions.BLIVE_LOG_LEVEL_INFO);


    // A missing URL, or both audio and video disabled, is reported as invalid params and nothing
    // is created or removed; with no observer the call just returns.
    if (url == null || url.isEmpty() || (!enableAudio && !enableVideo)) {
      if (null != mRtmpEventObserver) {
        BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_INVALID_PARAMS);
        mRtmpEventObserver.onOccurError(error, uid);
      }
      return;
    }

    // Replacing an existing stream: a player still in CREATING keeps running and only gets the new
    // view, while any other state is torn down (checker first, then player and saved parameters)
    // before a fresh player is built.
    if (mediaPlayerList.containsKey(uid)) {
      MediaPlayer player = mediaPlayerList.get(uid);
      LogUtil.w(TAG, "Exist player, current state=" + player.getState());
      if (player.getState() == MediaPlayer.PLAYER_STATE.CREATING) {
        LogUtil.w(TAG, "Previous player[uid=" + uid +"] is creating, discard this playAV action");
        player.setRenderView(view);
        return;
      }

      StreamQualityRtmp calculator = mRemoteCalculator.get(uid);
      if (calculator != null) {
        calculator.stopCheckFreeze();
        mRemoteCalculator.remove(uid);
      }

      player.dispose();
      mediaPlayerList.remove(uid);
      mAVParams.remove(uid);
    }

    LogUtil.i(TAG, "Create a new bjy media player");
    // Saved into mAVParams below so a later restart can rebuild the player with the same uid, url,
    // view, session and audio/video flags.
    MediaPlayer.AVParameters avParams = new MediaPlayer.AVParameters(uid, url, view, sess, enableAudio, enableVideo, false, mBufferTcp);

    final MediaPlayer player = new MediaPlayer(avParams);
    player.enableMediaCodec(false);
    player.setRenderView(view);
    player.setMixedStreamDisplayMode(mDisplayMode);
    player.setReportParams(appId,roomId,userId,userNumber,reportUrl,queryIpUrl,publicIp);
    if(decodeThreadCount > 0)
      player.setDecodeThreadCount(this.decodeThreadCount);
    player.setStreamAddedInfo(streamResolutionList,timeout);

    // On init failure the player is disposed and never stored, so no checker starts and a later
    // playAV for this uid starts from scratch.
    if (!player.init(mContext)) {
      LogUtil.e(TAG, "Failed to init bjy media player");
      player.dispose();
      if (null != mRtmpEventObserver) {
        BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_PLAY_ERROR);
        mRtmpEventObserver.onOccurError(error, uid);
      }
      return;
    }
    // The observer is attached only after a successful init; every callback tags its events with
    // the sess captured here.
    player.setObserver(new MediaPlayerObserver() {
      @Override
      public void onPrepared() {
        LogUtil.i(TAG, "~ bjy media player prepared ~ video size: " + player.getVideoWidth()
                + "x" + player.getVideoHeight());
        if (mRtmpEventObserver != null) {
          mRtmpEventObserver.onRemoteVideoAvailable(uid, sess);
          mRtmpEventObserver.onFirstFrameAvailable(uid, sess);
          // A successful prepare resets the retry counter, but only when an observer is
          // registered, since the put sits inside that check.
          restartTimes.put(uid, 0);
        }
      }

      @Override
      public void onError(int what, int extra) {
        long curTime = System.currentTimeMillis();
        JsonObject errData = new JsonObject();
        errData.addProperty("extra", extra);
        errData.addProperty("restartTimes", restartTimes.getOrDefault(uid, 0));
        ReportManager.getInstance().reportRetrofit("sdkAction", "startPlay",
                curTime, BLiveActions.FAIL, curTime,
                curTime, "pull stream error", what, errData, BLiveActions.BLIVE_LOG_LEVEL_INFO);

        // The retry runs on the main thread after 1000 + 1000 × retries ms, computed when the
        // error arrives: with 0 prior retries the wait is 1 s, with 3 it is 4 s.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          int times = restartTimes.getOrDefault(uid, 0);
          LogUtil.e(TAG, "pull stream error what=" + what + ", extra=" + extra
                  + ", auto close and pull again restartTimes=" + times);
          // The counter rises on the give-up path as well, so each further error waits longer and
          // reports again.
          restartTimes.put(uid, times + 1);
          // Counts 0 through 4 each trigger a retry, so five retries happen; the sixth consecutive
          // error without an onPrepared in between reports CODE_ERROR_PLAY_ERROR instead.
          if (times < 5) {
            LogUtil.w(TAG, "pull stream error, retry");
            // The stop marks the stream auto-closed and disposes its player; the restart then
            // replays only auto-closed entries, calling playAV again with the saved parameters.
            stopOrRestartAvStream(true, uid);
            stopOrRestartAvStream(false, uid);
          } else {
            if (mRtmpEventObserver != null) {
              BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_PLAY_ERROR);
              mRtmpEventObserver.onOccurError(error, uid);
            }
          }
        }, 1000L + 1000L * restartTimes.getOrDefault(uid, 0));
      }

      @Override
      public void onVideoSizeChanged(int width, int height) {
        LogUtil.i(TAG, "rtmp stream video size changed to: " + width + "x" + height);
        if (mRtmpEventObserver != null) {
          // Rotation is always reported as 0, and the stream is identified by player.getId()
          // rather than uid.
          mRtmpEventObserver.onFrameResolutionChanged(width, height, 0, sess, player.getId());
        }
      }

      @Override
      public void onCompletion() {
        if (mRtmpEventObserver != null) {
          mRtmpEventObserver.onCompletion(player.getId(), sess);
        }
      }

      @Override
      public void onSeekComplete() {
        if (mRtmpEventObserver != null) {
          mRtmpEventObserver.onSeekComplete(player.getId(), sess);
        }
      }

      @Override
      public void onBufferingUpdate(int percent) {
        if (mRtmpEventObserver != null) {
          mRtmpEventObserver.onBufferingUpdate(player.getId(), sess, percent);
        }
      }
    });

    // Player and parameters are stored only after init and observer setup have succeeded.
    mediaPlayerList.put(uid, player);
    mAVParams.put(uid, avParams);

    // The checker polls this player from a Timer thread every 2 seconds and calls
    // onRemoteFrameFreeze when its audio queue is empty or video output is below 5 fps.
    StreamQualityRtmp calculator = new StreamQualityRtmp(uid, player);
    calculator.addStreamQualityRtmpEvent(this);
    calculator.startCheckFreeze();
    mRemoteCalculator.put(uid, calculator);
  }


  /**
   * 关闭远端视频和音频
   *
   * @param uid
   */
  public void playAVClose(String uid, int sess) {
    // The stopPlay report is sent even when no stream with this uid exists; the url is added only
    // when parameters are saved for it.
    long curTime = System.currentTimeMillis();
    JsonObject logData = new JsonObject();
    logData.addProperty("mixStreamId", uid);
    if (mAVParams.get(uid) != null) {
      logData.addProperty("url", mAVParams.get(uid).url);
    }
    ReportManager.getInstance().reportRetrofit("apiAction", "stopPlay", curTime, BLiveActions.SUCCESS, curTime, curTime, "", 200, logData, BLiveActions.BLIVE_LOG_LEVEL_INFO);
    LogUtil.i(TAG, "playAVClose, uid=" + uid+ ", sessionType="+ sess +", player size=" + mediaPlayerList.size());

    // Both maps are checked so a stream whose player was auto-stopped, but whose parameters
    // remain, is still cleaned up.
    if (mediaPlayerList.isEmpty() && mAVParams.isEmpty()) {
      return;
    }

    StreamQualityRtmp calculator = mRemoteCalculator.get(uid);
    if (calculator != null) {
      calculator.stopCheckFreeze();
      mRemoteCalculator.remove(uid);
    }

    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      player.dispose();
      mediaPlayerList.remove(uid);
      LogUtil.d(TAG, "remove mediaPlayerList key=" + uid);
    }
    mediaPlayerList.remove(uid);
    // Removing the saved parameters as well means a later restart no longer replays this stream.
    mAVParams.remove(uid);
  }

  /**
   * With isStop true, disposes the player and checker of each matched stream and marks its saved
   * parameters auto-closed. With false, replays each matched stream marked auto-closed via playAV.
   * A null or empty singleUserId matches all streams; otherwise keys are compared ignoring case.
   */
  public void stopOrRestartAvStream(boolean isStop, String singleUserId) {
    long curTime = System.currentTimeMillis();
    LogUtil.i(TAG, "stopOrRestartAvStream, stop:" + isStop + ", uid:" + singleUserId +", av params size:"+ mAVParams.size());

    Iterator<String> iterator = mAVParams.keySet().iterator();
    while (iterator.hasNext()) {
      String tmpUserId = iterator.next();
      JsonObject logData = new JsonObject();
      // logData is built before the uid filter for every key, but is reported only for matched
      // ones.
      if (mAVParams.get(tmpUserId) != null) {
        logData.addProperty("mixStreamId", mAVParams.get(tmpUserId).uid);
        logData.addProperty("url", mAVParams.get(tmpUserId).url);
      }
      if (singleUserId != null && !singleUserId.isEmpty() && tmpUserId.compareToIgnoreCase(singleUserId)!= 0) {
        continue;
      }

      if (isStop) {
        ReportManager.getInstance().reportRetrofit("apiAction", "stopPlay", curTime, BLiveActions.SUCCESS, curTime, curTime, "", 200, logData, BLiveActions.BLIVE_LOG_LEVEL_INFO);
        MediaPlayer player = mediaPlayerList.get(tmpUserId);
        // Only entries that still have a live player are disposed and marked; the stopPlay report
        // above is sent regardless.
        if (player != null) {
          StreamQualityRtmp calculator = mRemoteCalculator.get(tmpUserId);
          if (calculator != null) {
            calculator.stopCheckFreeze();
            mRemoteCalculator.remove(tmpUserId);
          }
          LogUtil.w(TAG, "Dispose bjy media player[uid=" + tmpUserId + "] automatically");
          player.dispose();
          mediaPlayerList.remove(tmpUserId);

          mAVParams.get(tmpUserId).isAutoClose = true;
        }
      } else {
        // resumePlay is reported for every matched stream, including ones skipped just below
        // because they were not auto-closed.
        ReportManager.getInstance().reportRetrofit("sdkAction", "resumePlay", curTime, BLiveActions.SUCCESS, curTime, curTime, "", 200, logData, BLiveActions.BLIVE_LOG_LEVEL_INFO);
        if (!mAVParams.get(tmpUserId).isAutoClose) {
          continue;
        }
        LogUtil.w(TAG, "Replay bjy media player[uid=" + tmpUserId + "] automatically");
        // The flag is cleared before replay, so a stream whose view is missing is not retried by a
        // later restart either.
        mAVParams.get(tmpUserId).isAutoClose = false;        //重建surfaceview后用保存的参数重新播放

        BLiveView surfaceView = mAVParams.get(tmpUserId).view;
        // A parented old render view is detached and replaced in the same parent by a new
        // SurfaceRenderView built from the application context; a view with no parent is reused as
        // it is.
        if (surfaceView != null) {
          LogUtil.i(TAG, "remove old surface view from parent");
          View cacheView = surfaceView.getView();
          ViewGroup parentView = (ViewGroup) cacheView.getParent();
          if (parentView != null) {
            parentView.removeView(cacheView);
            surfaceView = null;
            LogUtil.i(TAG, "create a new surface view");
            mAVParams.get(tmpUserId).view = new SurfaceRenderView(BLiveRtmpEngine.mContext);
            parentView.addView(mAVParams.get(tmpUserId).view.getView());
          }

          // playAV finds no player for this uid, since the stop removed it, and builds a new one
          // from the saved parameters, replacing this mAVParams entry.
          if (mAVParams.get(tmpUserId) != null) {
            String sUid = mAVParams.get(tmpUserId).uid;
            String url = mAVParams.get(tmpUserId).url;
            boolean enableAudio = mAVParams.get(tmpUserId).enableAudio;
            boolean enableVideo = mAVParams.get(tmpUserId).enableVideo;
            BLiveView view = mAVParams.get(tmpUserId).view;
            int sess = mAVParams.get(tmpUserId).sessType;
            playAV(sUid, url, enableAudio, enableVideo, view, sess);
          }
        } else {
          LogUtil.e(TAG, "Surface view disappeared, cannot play automatically");
        }
      }
    }
  }

  public void setBufferTcp(float buffertcp) {
    this.mBufferTcp = buffertcp;
  }

  public void setDisplayMode(int mode) {
    this.mDisplayMode = mode;
  }

  /**
   * Non-positive speeds are ignored, as are uids without a live player.
   */
  public void setSpeed(String uid, float speed) {
    if (mediaPlayerList.isEmpty() || speed <= 0.0f) {
      return;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      player.setSpeed(speed);
    }
  }

  public void seekTo(String uid, int ms) {
    if (mediaPlayerList.isEmpty()) {
      return;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      player.seekTo(ms);
    }
  }

  /**
   * 获取 rtmp 多媒体播放器的当前播放位置。
   *
   * @return long 类型。
   */
  public long getCurrentPosition(String uid) {
    // Returns 0 when this uid has no live player, including a stream that is auto-stopped.
    if (mediaPlayerList.isEmpty()) {
      return 0;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      return player.getCurrentPosition();
    }
    return 0;
  }

  /**
   * 获取流的总时长。
   *
   * @return 流的总时长。
   */
  public long getDuration(String uid) {
    if (mediaPlayerList.isEmpty()) {
      return 0;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      return player.getDuration();
    }
    return 0;
  }

  /**
   * 获取 rtmp 多媒体播放器的状态。
   *
   * @return 播放器状态，详见 {@link MediaPlayer.PLAYER_STATE}
   */
  public MediaPlayer.PLAYER_STATE getState(String uid) {
    // UINT is returned both when no players exist at all and when this uid has none.
    if (mediaPlayerList.isEmpty()) {
      return MediaPlayer.PLAYER_STATE.UINT;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      return player.getState();
    }
    return MediaPlayer.PLAYER_STATE.UINT;
  }

  /** 恢复播放 rtmp 流。 */
  public void resume(String uid) {
    if (mediaPlayerList.isEmpty()) {
      return;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      player.resume();
    }
  }

  /** 暂停播放 rtmp 流。 */
  public void pause(String uid) {
    if (mediaPlayerList.isEmpty()) {
      return;
    }
    MediaPlayer player = mediaPlayerList.get(uid);
    if (player != null) {
      player.pause();
    }
  }

  /*
  * StreamQualityRtmpEvent
  * */
  @Override
  public void onRemoteFrameFreeze(String userId) {
    // Called on the checker's Timer thread, not the main thread, every 2 s while the freeze
    // condition holds; forwarded and logged only when an observer is registered.
    if(mRtmpEventObserver != null) {
      mRtmpEventObserver.onRtmpLag(userId);
      LogUtil.i(TAG, "rtmp  onRemoteFrameFreeze is frozen uid:"+ userId);
    }
  }

  public void dispose() {
    // Checkers are stopped before the players are disposed, so their Timers stop polling before
    // the players go.
    if (mediaPlayerList.size() > 0 || mAVParams.size() > 0) {
      for (Map.Entry<String, StreamQualityRtmp> player :mRemoteCalculator.entrySet()) {
        StreamQualityRtmp calculator = player.getValue();
        calculator.stopCheckFreeze();
      }
      mRemoteCalculator.clear();
      for (MediaPlayer player : mediaPlayerList.values()) {
        player.dispose();
      }
      mediaPlayerList.clear();
      mAVParams.clear();
    }
    // The observer is cleared in every case, so events from later playAV calls reach nobody until
    // a new observer is set; the instance itself remains and can be reused.
    mRtmpEventObserver = null;
    LogUtil.i(TAG, "dispose BJYRtmpEngine");
  }
}
