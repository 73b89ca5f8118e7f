package com.baijiayun.blive.context;

import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.ApiService;
import com.baijiayun.blive.network.RoomServer;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.utils.SDKTaskQueue;

import org.jetbrains.annotations.NotNull;

/**
 * Blive 房间上下文环境
 */
public interface BLiveContext {
    /**
     * 获取RoomServer连接
     */
    RoomServer getRoomServer();

    /**
     * 获取WebServer连接
     */
    ApiService getWebServer();

    /**
     * 创建房间任务队列
     */
    SDKTaskQueue createRoomTaskQueue(SDKTaskQueue.BTaskQueueListener listener);

    /**
     * 设置BLive监听回调
     */
    void setBLiveListener(BLiveListener listener);

    /**
     * 设置直播参数
     */
    void setLiveParams(@NotNull BLiveDef.BLiveParams params);

    /**
     * 获取直播参数
     */
    BLiveDef.BLiveParams getLiveParams();

    /**
     * 销毁
     */
    void destroy();

    /**
     * 开始混合转码
     */
    void startMixTranscode(@NotNull BLiveDef.MixStreamParams mixStreamParams);

    /**
     * 停止混合转码
     */
    void stopMixTranscode(String taskId);

    /**
     * 开始播放混流/单流
     */
    void playMixStream(BLiveView itemView, String streamId, String streamUrl, boolean hasAudio, boolean hasVideo);

    /**
     * 停止播放混流
     */
    void stopMixStream(String streamId, String streamUrl);

    /**
     * 是否已经进入webrtc房间
     */
    boolean isJoinWebRTCRoom();
}
