/*
 * Stand-in for the BRTC real-time engine's listener (org.brtc.sdk), outside code of the BLive SDK:
 * every callback that the SDK overrides, empty, and the nested listener types it names.
 */
package org.brtc.sdk;

import android.os.Bundle;

import org.brtc.sdk.model.output.BRTCStatistics;

import java.util.ArrayList;

public abstract class BRTCListener {

    /**
     * These three nested listener interfaces declare no methods here, so an implementation written
     * against the stub receives no snapshot or frame callbacks, unlike the real SDK's listeners.
     */
    public interface BRTCSnapShotListener {
    }

    public interface BRTCVideoFrameListener {
    }

    public interface BRTCAudioFrameListener {
    }

    public void onEnterRoom(long result) {
    }

    public void onExitRoom(int reason) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    }

    public void onSendFirstLocalVideoFrame(int streamType) {
    }

    public void onSendFirstLocalAudioFrame() {
    }

    public void onFirstAudioFrame(String userId) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onUserSubStreamAvailable(String userId, boolean available) {
    }

    public void onLocalVideoFallback(boolean isFallback) {
    }

    public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
    }

    public void onConnectionLost() {
    }

    public void onTryToReconnect() {
    }

    public void onConnectionRecovery() {
    }

    public void onStatistics(BRTCStatistics statistics) {
    }

    public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
    }

    public void onScreenCaptureStarted() {
    }

    public void onScreenCapturePaused() {
    }

    public void onScreenCaptureResumed() {
    }

    public void onScreenCaptureStoped(int reason) {
    }

    public void onRecvSEIMsg(String userId, byte[] message) {
    }

    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
    }

    public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
    }

    public void onSwitchRole(int errCode, String errMsg) {
    }

    public void onAudioRouteChange(BRTCDef.BRTCAudioRoute route) {
    }

    public void onCameraDidReady() {
    }

    public void onMicDidReady() {
    }

    public void onAudioRecordSilencedNotify(boolean isSilenced) {
    }
}
