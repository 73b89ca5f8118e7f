/*
 * Stand-in for the BRTC real-time engine (org.brtc.sdk.BRTC), outside code of the BLive SDK.
 * It carries no media: it keeps what each call was given, so that a getter returns what its
 * setter got and the last call can be read, answers enterRoom with onEnterRoom(elapsed ms) and
 * exitRoom with onExitRoom(0) on the main thread, and sends messages only while in a room.
 */
package org.brtc.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class BRTC {

    private static BRTC instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object[]> calls = new HashMap<>();
    private final BRTCBeautyManager beautyManager = new BRTCBeautyManager();
    private final BRTCDeviceManager deviceManager = new BRTCDeviceManager();
    private final BRTCAudioEffectManager audioEffectManager = new BRTCAudioEffectManager();
    private BRTCListener listener;
    private String lastCall;
    private boolean inRoom;

    /**
     * The context argument is not used and no engine is set up here, whereas the real engine is
     * built around the app's context.
     */
    public static synchronized BRTC sharedInstance(Context context) {
        if (instance == null) {
            instance = new BRTC();
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        instance = null;
    }

    private void keep(String method, Object... args) {
        lastCall = method;
        calls.put(method, args);
    }

    /**
     * The name of the last method called
     */
    public String getLastCall() {
        return lastCall;
    }

    /**
     * The arguments that the method was last called with, null when it never was
     */
    public Object[] getArguments(String method) {
        return calls.get(method);
    }

    public BRTCListener getListener() {
        return listener;
    }

    public void setListener(BRTCListener listener) {
        keep("setListener", listener);
        this.listener = listener;
    }

    public void enterRoom(BRTCDef.BRTCParams params) {
        keep("enterRoom", params);
        // No server is contacted. The room counts as entered on the next turn of the main looper,
        // and onEnterRoom always gets the elapsed milliseconds, whereas the real engine's answer
        // depends on the join it makes with its server.
        final long start = SystemClock.elapsedRealtime();
        mainHandler.post(() -> {
            inRoom = true;
            if (listener != null) {
                listener.onEnterRoom(SystemClock.elapsedRealtime() - start);
            }
        });
    }

    public void exitRoom() {
        keep("exitRoom");
        mainHandler.post(() -> {
            inRoom = false;
            if (listener != null) {
                listener.onExitRoom(0);
            }
        });
    }

    public int getAudioCaptureVolume() {
        Object[] args = calls.get("setAudioCaptureVolume");
        return args == null ? 100 : (int) args[0];
    }

    public int getAudioPlayoutVolume() {
        Object[] args = calls.get("setAudioPlayoutVolume");
        return args == null ? 100 : (int) args[0];
    }

    /**
     * Nothing is sent to other users, as the real engine would send it. The result only tells
     * whether the posted enterRoom step has run and no later exitRoom step has, and neither the
     * data nor the repeat count is checked.
     */
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        keep("sendSEIMsg", data, repeatCount);
        return inRoom;
    }

    /**
     * As with sendSEIMsg, nothing reaches other users; the result is true just while this stub
     * counts itself as in the room.
     */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        keep("sendCustomCmdMsg", cmdID, data, reliable, ordered);
        return inRoom;
    }

    public BRTCBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public BRTCDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public BRTCAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    public void startLocalAudio(BRTCDef.BRTCAudioQuality quality) {
        keep("startLocalAudio", quality);
    }

    public void stopLocalAudio() {
        keep("stopLocalAudio");
    }

    public void muteLocalAudio(boolean mute) {
        keep("muteLocalAudio", mute);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        keep("muteRemoteAudio", userId, mute);
    }

    public void muteAllRemoteAudio(boolean mute) {
        keep("muteAllRemoteAudio", mute);
    }

    public void setRemoteAudioVolume(String userId, int volume) {
        keep("setRemoteAudioVolume", userId, volume);
    }

    public void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam param) {
        keep("setVideoEncoderParam", param);
    }

    public void startLocalPreview(boolean frontCamera, BRTCVideoView view) {
        keep("startLocalPreview", frontCamera, view);
    }

    public void stopLocalPreview() {
        keep("stopLocalPreview");
    }

    public void startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view) {
        keep("startRemoteView", userId, streamType, view);
    }

    public void setLocalRenderParams(BRTCDef.BRTCRenderParams params) {
        keep("setLocalRenderParams", params);
    }

    public void setRemoteRenderParams(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCRenderParams params) {
        keep("setRemoteRenderParams", userId, streamType, params);
    }

    public void updateRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view) {
        keep("updateRemoteView", userId, streamType, view);
    }

    public void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        keep("stopRemoteView", userId, streamType);
    }

    public void muteLocalVideo(boolean mute) {
        keep("muteLocalVideo", mute);
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        keep("muteRemoteVideoStream", userId, mute);
    }

    public void muteRemoteVideoStream(String userId, BRTCDef.BRTCVideoStreamType streamType, boolean mute) {
        keep("muteRemoteVideoStream", userId, streamType, mute);
    }

    public void muteAllRemoteVideoStreams(boolean mute) {
        keep("muteAllRemoteVideoStreams", mute);
    }

    public void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam param) {
        keep("setNetworkQosParam", param);
    }

    public void snapShotVideo(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCListener.BRTCSnapShotListener listener) {
        keep("snapShotVideo", userId, streamType, listener);
    }

    public void setAudioRoute(BRTCDef.BRTCAudioRoute route) {
        keep("setAudioRoute", route);
    }

    public void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type) {
        keep("setSystemVolumeType", type);
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        keep("enableAudioVolumeEvaluation", intervalMs);
    }

    public void setAudioCaptureVolume(int volume) {
        keep("setAudioCaptureVolume", volume);
    }

    public void setAudioPlayoutVolume(int volume) {
        keep("setAudioPlayoutVolume", volume);
    }

    public void setConsoleEnabled(boolean enabled) {
        keep("setConsoleEnabled", enabled);
    }

    public void setLogLevel(BRTCDef.BRTCLogLevel level) {
        keep("setLogLevel", level);
    }

    public void setLogDirPath(String path) {
        keep("setLogDirPath", path);
    }

    public void setLogListener(BRTCLogListener listener) {
        keep("setLogListener", listener);
    }

    public void setVideoEncoderMirror(boolean mirror) {
        keep("setVideoEncoderMirror", mirror);
    }

    public void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation) {
        keep("setVideoEncoderRotation", rotation);
    }

    public void setVideoMuteImage(Bitmap image, int fps) {
        keep("setVideoMuteImage", image, fps);
    }

    public void startScreenCapture(int streamType, BRTCVideoView view, BRTCDef.BRTCVideoEncParam encParams, BRTCDef.BRTCScreenShareParams shareParams) {
        keep("startScreenCapture", streamType, view, encParams, shareParams);
    }

    public void startScreenCapture(BRTCDef.BRTCVideoEncParam encParams, BRTCDef.BRTCScreenShareParams shareParams) {
        keep("startScreenCapture", encParams, shareParams);
    }

    public void stopScreenCapture() {
        keep("stopScreenCapture");
    }

    public void pauseScreenCapture() {
        keep("pauseScreenCapture");
    }

    public void resumeScreenCapture() {
        keep("resumeScreenCapture");
    }

    public void callExperimentalAPI(String jsonStr) {
        keep("callExperimentalAPI", jsonStr);
    }

    public void setWatermark(Bitmap image, int streamType, float x, float y, float width) {
        keep("setWatermark", image, streamType, x, y, width);
    }

    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        keep("setGSensorMode", mode);
    }

    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {
        keep("setDefaultStreamRecvMode", autoRecvAudio, autoRecvVideo);
    }

    public void setAudioFrameListener(BRTCListener.BRTCAudioFrameListener listener) {
        keep("setAudioFrameListener", listener);
    }

    public int enableEncSmallVideoStream(boolean enable, BRTCDef.BRTCVideoEncParam param) {
        keep("enableEncSmallVideoStream", enable, param);
        return 0;
    }

    public int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        keep("setRemoteVideoStreamType", userId, streamType);
        return 0;
    }

    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener) {
        keep("setLocalVideoProcessListener", pixelFormat, bufferType, listener);
        return 0;
    }
}
