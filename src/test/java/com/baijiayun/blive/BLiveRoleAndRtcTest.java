package com.baijiayun.blive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef.BLiveRoleType;
import com.google.gson.JsonObject;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCListener;
import org.brtc.sdk.BRTCLogListener;
import org.brtc.sdk.BRTCVideoView;
import org.junit.Test;

/**
 * Tests role switches and RTC forwarding to the BRTC shared instance, as well as diagnostic
 * reports. As audience, RTC calls return an error and never reach BRTC. As anchor, each call must
 * be BRTC's most recent call and carry matching arguments, except where BLive reorders them. A
 * final test sets the server's report level and checks the records the collector receives.
 */
public class BLiveRoleAndRtcTest extends RoomTestBase {

    private BRTC brtc;

    /**
     * Asserts that method was BRTC's most recent call and that the arguments it recorded equal
     * args element by element.
     */
    private void reached(String method, Object... args) {
        assertEquals(method, brtc.getLastCall());
        assertArrayEquals(method, args, brtc.getArguments(method));
    }

    @Test
    public void audienceSwitchesToAnchorAndBack() {
        enter(BLiveRoleType.BLiveRoleAudience);
        servers.push("streamAdded", servers.streamOf("task1"));
        await("onMixStreamAdded");

        // Switching to anchor must report the role, enter the RTC room and remove the mix stream
        // that was playing for the audience.
        bLive.switchRole(BLiveRoleType.BLiveRoleAnchor);
        assertEquals("BLiveRoleAnchor", await("onSwitchRole"));
        await("onEnterRoom");
        assertEquals("task1", await("onMixStreamRemoved"));
        assertNull(bLive.muteLocalAudio(true));

        // Events are cleared so that the awaits below match only what the switch back produces.
        events.clear();
        bLive.switchRole(BLiveRoleType.BLiveRoleAudience);
        assertEquals("BLiveRoleAudience", await("onSwitchRole"));
        // Returning to audience must leave the RTC room and deliver task1's mix stream again.
        assertEquals("exitRoom", BRTC.sharedInstance(context).getLastCall());
        assertEquals("task1", await("onMixStreamAdded"));
    }

    @Test
    public void rtcCallsReachBrtcAndAnAudienceIsRefused() {
        enter(BLiveRoleType.BLiveRoleAudience);
        brtc = BRTC.sharedInstance(context);
        // An audience gets an error with code -72 from each of these calls, and null arguments
        // below show that BRTC was never called.
        assertEquals(-72, bLive.muteLocalAudio(true).getCode());
        assertEquals(-72, bLive.muteLocalVideo(true).getCode());
        assertEquals(-72, bLive.startRemoteView("u2", null, null).getCode());
        assertNull(brtc.getArguments("muteLocalAudio"));
        assertNull(brtc.getArguments("muteLocalVideo"));
        assertNull(brtc.getArguments("startRemoteView"));

        bLive = BLive.sharedInstance(context);
        // From here the user is an anchor, so each call must return null or 0 and reach BRTC.
        enter(BLiveRoleType.BLiveRoleAnchor);
        BRTCVideoView view = new BRTCVideoView();
        assertNull(bLive.muteLocalAudio(true));
        reached("muteLocalAudio", true);
        assertNull(bLive.muteLocalVideo(false));
        reached("muteLocalVideo", false);
        assertNull(bLive.startRemoteView("u2", null, view));
        reached("startRemoteView", "u2", null, view);

        bLive.startLocalAudio(null);
        // The cast makes the varargs carry one null element instead of passing a null array.
        reached("startLocalAudio", (Object) null);
        bLive.stopLocalAudio();
        reached("stopLocalAudio");
        bLive.muteRemoteAudio("u2", true);
        reached("muteRemoteAudio", "u2", true);
        bLive.muteAllRemoteAudio(true);
        reached("muteAllRemoteAudio", true);
        bLive.setRemoteAudioVolume("u2", 50);
        reached("setRemoteAudioVolume", "u2", 50);
        bLive.setAudioRoute(BRTCDef.BRTCAudioRoute.BRTCAudioRouteSpeakerphone);
        reached("setAudioRoute", BRTCDef.BRTCAudioRoute.BRTCAudioRouteSpeakerphone);
        bLive.setSystemVolumeType(null);
        reached("setSystemVolumeType", (Object) null);
        bLive.enableAudioVolumeEvaluation(300);
        reached("enableAudioVolumeEvaluation", 300);
        // The capture and playout volumes are only read back through BLive and are not checked
        // against BRTC.
        bLive.setAudioCaptureVolume(80);
        bLive.setAudioPlayoutVolume(70);
        assertEquals(80, bLive.getAudioCaptureVolume());
        assertEquals(70, bLive.getAudioPlayoutVolume());
        BRTCListener.BRTCAudioFrameListener audioFrames = new BRTCListener.BRTCAudioFrameListener() {
        };
        bLive.setAudioFrameListener(audioFrames);
        reached("setAudioFrameListener", audioFrames);

        BRTCDef.BRTCVideoEncParam enc = new BRTCDef.BRTCVideoEncParam();
        BRTCDef.BRTCRenderParams render = new BRTCDef.BRTCRenderParams();
        bLive.setVideoEncoderParam(enc);
        reached("setVideoEncoderParam", enc);
        bLive.startLocalPreview(true, view);
        reached("startLocalPreview", true, view);
        bLive.stopLocalPreview();
        reached("stopLocalPreview");
        bLive.setLocalRenderParams(render);
        reached("setLocalRenderParams", render);
        bLive.setVideoEncoderMirror(true);
        reached("setVideoEncoderMirror", true);
        bLive.setVideoEncoderRotation(null);
        reached("setVideoEncoderRotation", (Object) null);
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bLive.setVideoMuteImage(image, 10);
        reached("setVideoMuteImage", image, 10);
        bLive.setWatermark(image, 0, 0.1f, 0.2f, 0.3f);
        reached("setWatermark", image, 0, 0.1f, 0.2f, 0.3f);
        assertEquals(0, bLive.enableEncSmallVideoStream(true, enc));
        reached("enableEncSmallVideoStream", true, enc);
        BRTCDef.BRTCNetworkQosParam qos = new BRTCDef.BRTCNetworkQosParam();
        bLive.setNetworkQosParam(qos);
        reached("setNetworkQosParam", qos);
        bLive.setGSensorMode(null);
        reached("setGSensorMode", (Object) null);
        BRTCListener.BRTCVideoFrameListener videoFrames = new BRTCListener.BRTCVideoFrameListener() {
        };
        assertEquals(0, bLive.setLocalVideoProcessListener(1, 2, videoFrames));
        reached("setLocalVideoProcessListener", 1, 2, videoFrames);

        bLive.setRemoteRenderParams("u2", null, render);
        reached("setRemoteRenderParams", "u2", null, render);
        bLive.updateRemoteView("u2", view, null);
        // BLive takes the view second and the stream type third, but BRTC records them in the
        // opposite order.
        reached("updateRemoteView", "u2", null, view);
        bLive.stopRemoteView("u2", null);
        reached("stopRemoteView", "u2", null);
        bLive.muteRemoteVideoStream("u2", true);
        reached("muteRemoteVideoStream", "u2", true);
        // This overload also passes a stream type, so it is checked separately from the
        // two-argument form above.
        bLive.muteRemoteVideoStream("u2", null, false);
        reached("muteRemoteVideoStream", "u2", null, false);
        bLive.muteAllRemoteVideoStreams(true);
        reached("muteAllRemoteVideoStreams", true);
        assertEquals(0, bLive.setRemoteVideoStreamType("u2", null));
        reached("setRemoteVideoStreamType", "u2", null);
        BRTCListener.BRTCSnapShotListener snapShot = new BRTCListener.BRTCSnapShotListener() {
        };
        bLive.snapShotVideo("u2", null, snapShot);
        reached("snapShotVideo", "u2", null, snapShot);
        bLive.setDefaultStreamRecvMode(true, false);
        reached("setDefaultStreamRecvMode", true, false);

        BRTCDef.BRTCScreenShareParams share = new BRTCDef.BRTCScreenShareParams();
        bLive.startScreenCapture(1, view, enc, share);
        reached("startScreenCapture", 1, view, enc, share);
        // This overload has no view, so BRTC must record only the encoder and share parameters.
        bLive.startScreenCapture(enc, share);
        reached("startScreenCapture", enc, share);
        bLive.pauseScreenCapture();
        reached("pauseScreenCapture");
        bLive.resumeScreenCapture();
        reached("resumeScreenCapture");
        bLive.stopScreenCapture();
        reached("stopScreenCapture");

        BRTCLogListener logListener = new BRTCLogListener() {
        };
        bLive.setConsoleEnabled(true);
        reached("setConsoleEnabled", true);
        bLive.setLogLevel(null);
        reached("setLogLevel", (Object) null);
        bLive.setLogDirPath("logs");
        reached("setLogDirPath", "logs");
        bLive.setLogListener(logListener);
        reached("setLogListener", logListener);

        byte[] data = {1, 2};
        assertTrue(bLive.sendSEIMsg(data, 2));
        // The byte array itself must be the one recorded.
        reached("sendSEIMsg", data, 2);
        assertTrue(bLive.sendCustomCmdMsg(1, data, true, false));
        reached("sendCustomCmdMsg", 1, data, true, false);
        bLive.callExperimentalAPI("{}");
        reached("callExperimentalAPI", "{}");

        // The manager getters must return the very objects BRTC returns.
        assertSame(brtc.getBeautyManager(), bLive.getBeautyManager());
        assertSame(brtc.getDeviceManager(), bLive.getDeviceManager());
        assertSame(brtc.getAudioEffectManager(), bLive.getAudioEffectManager());
    }

    @Test
    public void reportsAtTheServersLevelReachTheCollector() {
        // Set before entering so that the level handed out on entry is 2.
        servers.reportLevel = 2;
        enter(BLiveRoleType.BLiveRoleAudience);
        servers.push("streamAdded", servers.streamOf("task1"));
        await("onMixStreamAdded");
        bLive.exitRoom();

        // Reports are sent asynchronously, so the test waits until the exitRoom record arrives
        // before it reads the others.
        awaitTrue("exit report", () -> report("sdkAction", "exitRoom") != null);
        JsonObject entered = report("sdkAction", "enterRoom");
        assertEquals("room1", entered.get("roomId").getAsString());
        assertEquals("app1", entered.get("appId").getAsString());
        assertEquals("user1", entered.get("userId").getAsString());
        // The enterRoom record must carry the room, app and user it entered with, and a status of
        // 1.
        assertEquals(1, entered.get("status").getAsInt());
        // At level 2 the collector must not receive a streamAdded record.
        assertNull(report("action", "streamAdded"));
    }

    /**
     * Returns the first collected record whose type and action both match, or null when none does.
     */
    private JsonObject report(String type, String action) {
        for (JsonObject report : servers.reports) {
            if (type.equals(report.get("type").getAsString()) && action.equals(report.get("action").getAsString())) {
                return report;
            }
        }
        return null;
    }
}
