package com.baijiayun.blive.context;

import android.content.Context;
import android.graphics.Bitmap;

import com.baijiayun.blive.BuildConfig;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.player.BLiveRtmpEventObserver;
import com.baijiayun.blive.player.BLiveView;

import org.brtc.sdk.BRTCAudioEffectManager;
import org.brtc.sdk.BRTCBeautyManager;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCDeviceManager;
import org.brtc.sdk.BRTCListener;
import org.brtc.sdk.BRTCLogListener;
import org.brtc.sdk.BRTCVideoView;

/**
 * Blive直播服务----SDK管理对象
 */
public abstract class BLive {
    /**
     * 生成 BLive 单例
     */
    public static BLive sharedInstance(Context context) {
        // The instance comes from the companion object of BLiveImpl, so the single-instance rule
        // is kept there; this abstract class only exposes it. The Context is handed on as given.
        return BLiveImpl.Companion.sharedInstance(context);
    }

    /**
     * 销毁 BLive 单例
     */
    public static void destroySharedInstance() {
        // Static like sharedInstance, so it can be called without holding a BLive reference. Both
        // calls go through BLiveImpl.Companion, which owns the shared instance.
        BLiveImpl.Companion.destroySharedInstance();
    }

    /**
     * 设置 BLive 回调
     *
     * @param listener Blive事件回调
     */
    public abstract void setListener(BLiveListener listener);

    /**
     * BLive SDK 播放器中的一些状态回调
     */
    public abstract void setRtmpEngineObserver(BLiveRtmpEventObserver observer);

    /************************************************************************
     *
     * 进入/退出房间
     *
     ************************************************************************/
    /**
     * 进入房间
     *
     * @param params 直播参数
     */
    public abstract void enterRoom(BLiveDef.BLiveParams params);

    /**
     * 退出房间
     */
    public abstract void exitRoom();

    /************************************************************************
     *
     * 切换角色/混流
     *
     ************************************************************************/
    /**
     * 切换角色
     *
     * @param role 角色
     */
    public abstract void switchRole(BLiveDef.BLiveRoleType role);

    /**
     * 设置是否使用纯webrtc的rtc sdk
     */
    public abstract void setPureWebrtc(boolean isPure);


    /**
     *  是否是纯webrtc sdk
     */
    public abstract boolean isPureWebrtc();

    /**
     * 开始混合转码
     *
     * @param params 混流参数
     */
    public abstract void startMixTranscode(BLiveDef.MixStreamParams params);

    /**
     * 停止混合转码
     *
     * @param taskId 混流任务id
     */
    public abstract void stopMixTranscode(String taskId);

    /**
     * 开始播放混流
     *
     * @param itemView   BLiveView
     * @param streamId   混流返回的流id
     * @param streamUrl  混流地址
     * @param hasAudio   是否有音频
     * @param hasVideo   是否有视频
     */
    public abstract void playMixStream(BLiveView itemView, String streamId, String streamUrl, boolean hasAudio, boolean hasVideo);

    /**
     * 开始播放混流
     *
     * @param itemView BLiveView
     * @param taskId   混流的taskid
     * @param hasAudio 是否有音频
     * @param hasVideo 是否有视频
     */
    public abstract void playMixStream(BLiveView itemView, String taskId, boolean hasAudio, boolean hasVideo);

    /**
     * 停止播放混流
     *
     * @param streamId        混流返回的流id
     * @param streamUrl       混流播放地址
     */
    public abstract void stopMixStream(String streamId, String streamUrl);

    /**
     * 停止播放混流
     *
     * @param streamId 混流id
     */
    public abstract void stopMixStream(String streamId);


    /************************************************************************
     *
     * 设置各种BRTC属性
     *
     ************************************************************************/

    /**
     * 开始本地音频采集和上行
     *
     * @param quality 音频质量
     */
    public abstract void startLocalAudio(BRTCDef.BRTCAudioQuality quality);

    /**
     * 关闭本地音频的采集和上行
     */
    public abstract void stopLocalAudio();

    /**
     * 静音本地音频
     *
     * @param mute true:静音；false:取消静音
     */
    public abstract BLiveError muteLocalAudio(boolean mute);

    /**
     * 暂停/恢复接收指定的音频流
     *
     * @param userId 远端用户ID
     * @param mute   true:静音；false:取消静音
     */
    public abstract void muteRemoteAudio(String userId, boolean mute);


    /**
     * 暂停/恢复接收所有远端音频流
     *
     * @param mute 是否静音
     */
    public abstract void muteAllRemoteAudio(boolean mute);

    /**
     * 设置某个远端用户的播放音量
     *
     * @param userId 远端用户ID
     * @param volume 音量
     */
    public abstract void setRemoteAudioVolume(String userId, int volume);

    /**
     * 设置视频编码参数
     *
     * @param param {@link BRTCDef.BRTCVideoEncParam}
     */
    public abstract void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam param);

    /**
     * 开启本地视频的预览画面
     *
     * @param frontCamera true前置摄像头; false后置摄像头
     * @param videoView   承载预览画面的控件
     */
    public abstract void startLocalPreview(boolean frontCamera, BRTCVideoView videoView);

    /**
     * 关闭本地视频的预览画面
     */
    public abstract void stopLocalPreview();

    /**
     * 显示某个用户（userId）的视频画面
     *
     * @param userId     用户 Id
     * @param streamType 流的类型
     * @param view       渲染 view
     */
    public abstract BLiveError startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view);

    /**
     * 设置本地画面的渲染参数
     *
     * @param param {@link BRTCDef.BRTCRenderParams}
     */
    public abstract void setLocalRenderParams(BRTCDef.BRTCRenderParams param);

    /**
     * 远端视频渲染参数调整（界面填充方式，旋转角度和镜像模式）
     *
     * @param userId     远端用户
     * @param streamType 流的类型
     * @param param      {@link BRTCDef.BRTCRenderParams}
     */
    public abstract void setRemoteRenderParams(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCRenderParams param);

    /**
     * 更新视频的承载画面
     *
     * @param userId     用户 Id
     * @param videoView  承载视频画面的控件
     * @param streamType 流的类型
     */
    public abstract void updateRemoteView(String userId, BRTCVideoView videoView, BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 停止某个用户的画面
     *
     * @param userId     用户 Id
     * @param streamType 对应的画面
     */
    public abstract void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 暂停/恢复推送本地的视频数据
     *
     * @param mute 是否暂停
     */
    public abstract BLiveError muteLocalVideo(boolean mute);

    /**
     * 暂停/恢复订阅远端用户的视频
     *
     * @param userId 用户 Id
     * @param mute   是否暂停
     */
    @Deprecated
    public abstract void muteRemoteVideoStream(String userId, boolean mute);


    /**
     * 暂停/恢复订阅远端用户的视频数据
     *
     * @param userId     用户 Id
     * @param streamType 流的类型，分为主路画面和子路画面{@link BRTCDef.BRTCVideoStreamType}
     * @param mute       是否暂停
     */
    public abstract void muteRemoteVideoStream(String userId, BRTCDef.BRTCVideoStreamType streamType, boolean mute);

    /**
     * 暂停/恢复接收所有远端的视频流
     *
     * @param mute  是否暂停
     */
    public abstract void muteAllRemoteVideoStreams(boolean mute);

    /**
     * 设置接收远端用户的视频流类型
     *
     * @param userId     用户 Id
     * @param streamType 流的类型{@link BRTCDef.BRTCVideoStreamType}
     */
    public abstract int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 开启/关闭小画面视频编码
     *
     * @param enable 是否开启小流
     * @param param  小画面视频编码参数{@link BRTCDef.BRTCVideoEncParam}
     */
    public abstract int enableEncSmallVideoStream(boolean enable, BRTCDef.BRTCVideoEncParam param);

    /**
     * 设置网络流控相关参数
     *
     * @param param {@link BRTCDef.BRTCNetworkQosParam}
     */
    public abstract void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam param);

    /**
     * 截图，截取一帧当前的视频画面
     *
     * @param userId     用户 Id
     * @param streamType 流的类型，分为主路画面和子路画面{@link BRTCDef.BRTCVideoStreamType}
     * @param listener   截图接口的回调{@link BRTCListener.BRTCSnapShotListener}
     */
    public abstract void snapShotVideo(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCListener.BRTCSnapShotListener listener);

    /**
     * 设置音频路由，即设置使用扬声器还是听筒播放
     *
     * @param route 音频路由
     */
    public abstract void setAudioRoute(BRTCDef.BRTCAudioRoute route);

    /**
     * 设置系统音量类型
     *
     * @param type {@link BRTCDef.BRTCSystemVolumeType}
     */
    public abstract void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type);

    /**
     * 启用或禁用音量大小提示
     *
     * @param intervalMs 回调的触发间隔，单位为ms
     */
    public abstract void enableAudioVolumeEvaluation(int intervalMs);

    /**
     * 获取当前的麦克风采集音量
     *
     * @return 当前麦克风采集音量
     */
    public abstract int getAudioCaptureVolume();

    /**
     * 设置当前的麦克风采集音量
     *
     * @param volume 音量大小
     */
    public abstract void setAudioCaptureVolume(int volume);

    /**
     * 获取当前的播放音量
     *
     * @return 当前播放音量
     */
    public abstract int getAudioPlayoutVolume();

    /**
     * 设置播放音量大小
     *
     * @param volume 播放音量
     */
    public abstract void setAudioPlayoutVolume(int volume);


    /************************************************************************
     *
     * 获取SDK版本信息以及其他
     *
     ************************************************************************/
    /**
     * 获取 SDK 版本
     *
     * @return SDK 版本号
     */
    public static String getSDKVersion() {
        // Static and read from the generated BuildConfig, so the version is available before
        // sharedInstance is called and needs no Context. It is this library's own version string,
        // not the version of the BRTC SDK it wraps.
        return BuildConfig.BLIVE_VERSION;
    }

    /**
     * 设置是否开启控制台日志打印
     */
    public abstract void setConsoleEnabled(boolean enabled);

    /**
     * 设置日志输出级别
     *
     * @param level BRTCLogLevel
     */
    public abstract void setLogLevel(BRTCDef.BRTCLogLevel level);

    /**
     * 设置日志存储路径
     *
     * @param path String
     */
    public abstract void setLogDirPath(String path);

    /**
     * 设置接收SDK日志信息的回调
     *
     * @param listener BRTCLogListener
     */
    public abstract void setLogListener(BRTCLogListener listener);

    /************************************************************************
     *
     * 美颜/水印/画面旋转/镜像
     *
     ************************************************************************/
    /**
     * 设置是否开启视频编码镜像
     *
     * @param mirror 是否开启镜像
     */
    public abstract void setVideoEncoderMirror(boolean mirror);

    /**
     * 设置视频编码旋转角度
     *
     * @param rotation 视频编码旋转角度 {@link BRTCDef.BRTCVideoRotation}
     */
    public abstract void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation);

    /**
     * 设置暂停推流时使用的垫片画面
     *
     * @param image 垫片画面
     * @param fps   垫片画面帧率
     */
    public abstract void setVideoMuteImage(Bitmap image, int fps);

    /**
     * 设置视频编码的水印
     *
     * @param watermarkImage 水印图片
     * @param streamType     流的类型
     * @param x              水印位置横坐标
     * @param y              水印位置纵坐标
     * @param width          水印宽度
     */
    public abstract void setWatermark(Bitmap watermarkImage, int streamType, float x, float y, float width);

    /************************************************************************
     *
     * 屏幕分享
     *
     ************************************************************************/
    /**
     * 开始屏幕分享
     *
     * @param mediaProjectionResultCode 允许录屏返回码
     * @param videoView                 承载视频画面的控件
     * @param encParams                 编码参数
     * @param shareParams               屏幕分享参数
     */
    public abstract void startScreenCapture(int mediaProjectionResultCode, BRTCVideoView videoView, BRTCDef.BRTCVideoEncParam encParams, BRTCDef.BRTCScreenShareParams shareParams);

    /**
     * 开始屏幕分享
     *
     * @param encParams   编码参数
     * @param shareParams 屏幕分享参数
     */
    @Deprecated
    public abstract void startScreenCapture(BRTCDef.BRTCVideoEncParam encParams, BRTCDef.BRTCScreenShareParams shareParams);

    /**
     * Ends the capture started by either startScreenCapture overload. It takes no arguments, so it
     * acts on the current screen share rather than on a chosen one.
     */
    public abstract void stopScreenCapture();

    /**
     * Unlike stopScreenCapture, this is meant to be undone by resumeScreenCapture. It takes no
     * parameters, so it acts on the capture set up by startScreenCapture.
     */
    public abstract void pauseScreenCapture();

    /**
     * Counterpart of pauseScreenCapture, for a capture paused by it.
     */
    public abstract void resumeScreenCapture();

    /************************************************************************
     *
     * 其他
     *
     ************************************************************************/
    /**
     * 调用实验性 API 接口
     *
     * @param jsonStr 参数 json
     */
    public abstract void callExperimentalAPI(String jsonStr);


    /**
     * 发送 SEI 消息
     *
     * @param data        消息数据
     * @param repeatCount 重复发送次数
     * @return 消息是否发送成功
     */
    public abstract boolean sendSEIMsg(byte[] data, int repeatCount);


    /**
     * 通过 BRTC 房间自定义消息通道发送自定义消息
     *
     * @param cmdID    消息类ID
     * @param data     消息数据
     * @param reliable 是否可靠发送
     * @param ordered  是否有序
     * @return 消息是否发送成功
     */
    public abstract boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered);

    /**
     * 获取美颜管理接口
     *
     * @return BRTCBeautyManager
     */
    public abstract BRTCBeautyManager getBeautyManager();

    /* ******************************************************************* */
    /* ************** 设备管理类（管理摄像头和麦克风） *************** */
    /* ******************************************************************* */

    /**
     * 获取设备管理类{@link BRTCDeviceManager}
     */
    public abstract BRTCDeviceManager getDeviceManager();
    /**
     * 获取音效管理类{@link BRTCAudioEffectManager}
     */
    public abstract BRTCAudioEffectManager getAudioEffectManager();

    /**
     * pixelFormat and bufferType are plain int codes rather than enums, so the compiler does not
     * check them. The result is an int, not a BLiveError as muteLocalAudio returns.
     */
    public abstract int setLocalVideoProcessListener(int pixelFormat, int bufferType, final BRTCListener.BRTCVideoFrameListener listener);

    /**
     * 重力感应模式
     *
     * @param mode 参见{@link BRTCDef.BRTCGSensorMode}
     */
    public abstract void setGSensorMode(BRTCDef.BRTCGSensorMode mode);

    /**
     * 设置默认的流接收模式
     *
     * @param autoRecvAudio 是否自动接收音频
     * @param autoRecvVideo 是否自动接收视频
     */
    public abstract void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo);

    /**
     * 设置音频帧回调
     * @param listener 音频帧回调
     */
    public abstract void setAudioFrameListener(final BRTCListener.BRTCAudioFrameListener listener);
}
