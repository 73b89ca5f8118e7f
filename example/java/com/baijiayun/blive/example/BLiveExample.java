/*
 * Runs one BLive session from start to finish under Robolectric against local servers started by
 * BLiveServers. An audience enters, mix transcoding starts, the mixed stream plays in the platform
 * player, transcoding stops, the role switches to anchor, local audio is muted and the room is
 * exited. The listener and observer callbacks call print, which records each callback name in
 * arrived and keeps the first mix stream address in streamUrl. The test thread calls waitFor after
 * each SDK call, so each step begins only after the previous step's callback has been seen.
 */
package com.baijiayun.blive.example;

import android.content.Context;
import android.os.Bundle;

import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.blive.context.BLiveError;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.RetrofitManager;
import com.baijiayun.blive.player.BLiveRtmpEventObserver;
import com.baijiayun.blive.player.SurfaceRenderView;
import com.baijiayun.blive.server.BLiveServers;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * BLive 示例：观众进入房间，播放混流，切换为主播，再退出房间。
 * The servers are their stand-in on 127.0.0.1 (stubs/server); Robolectric is the Android host that
 * runs the main looper and serves the stream address to the platform player.
 * Run it with: mvn -q test -Dtest=BLiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class BLiveExample {

    /**
     * Names of callbacks that have fired and not yet been awaited. waitFor removes a name when it
     * takes it, so waiting twice for the same callback needs two arrivals.
     */
    private final Set<String> arrived = ConcurrentHashMap.newKeySet();
    /**
     * Written by onMixStreamAdded and read on the test thread to register the address with the
     * shadow player before playback starts.
     */
    private volatile String streamUrl;

    /**
     * Joins the callback name and its values with spaces, so print("onEnterBLiveRoom", 35, "ms")
     * prints "onEnterBLiveRoom 35 ms". It then marks the name as arrived.
     */
    private void print(String callback, Object... values) {
        StringBuilder line = new StringBuilder(callback);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        System.out.println(line);
        arrived.add(callback);
    }

    /** Runs the app's main looper until the callback arrives */
    private void waitFor(String callback) throws InterruptedException {
        // The budget is 20 seconds of wall-clock time for each awaited callback.
        long deadline = System.currentTimeMillis() + 20_000;
        // remove returns true only when the name was present, and it consumes the name in the same
        // step.
        while (!arrived.remove(callback)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(callback + " did not arrive");
            }
            Thread.sleep(10);
            // Advances the main looper by 10 ms so that work posted to it runs, including
            // callbacks the SDK delivers there.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void run() throws Exception {
        BLiveServers servers = new BLiveServers();
        servers.start();
        // Must be set before the SDK's first request, because getApiService reads hostUrl only
        // when it first builds the shared service.
        RetrofitManager.hostUrl = servers.getUrl();
        Context context = RuntimeEnvironment.getApplication();

        BLive bLive = BLive.sharedInstance(context);
        bLive.setListener(new BLiveListener() {
            @Override
            public void onEnterBLiveRoom(long result) {
                print("onEnterBLiveRoom", result, "ms");
            }

            @Override
            public void onExitBLiveRoom(int reason) {
                print("onExitBLiveRoom", "reason", reason);
            }

            @Override
            public void onStartTranscode(String taskId) {
                print("onStartTranscode", taskId);
            }

            @Override
            public void onStopTranscode(String taskId) {
                print("onStopTranscode", taskId);
            }

            @Override
            public void onMixStreamAdded(String taskId, MixSteamAddressBean bean) {
                // Only the first address in the stream list is played.
                streamUrl = bean.getStreamList().get(0);
                print("onMixStreamAdded", taskId, streamUrl);
            }

            @Override
            public void onMixStreamRemoved(String taskId) {
                print("onMixStreamRemoved", taskId);
            }

            @Override
            public void onSwitchRole(BLiveDef.BLiveRoleType role) {
                print("onSwitchRole", role);
            }

            @Override
            public void onEnterRoom(long result) {
                print("onEnterRoom", "RTC room entered in", result, "ms");
            }

            @Override
            public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
                print("onError", errorCode, errorMsg);
            }
        });
        bLive.setRtmpEngineObserver(new BLiveRtmpEventObserver() {
            @Override
            public void onRtmpLag(String user) {
                print("onRtmpLag", user);
            }

            @Override
            public void onOccurError(BLiveError error, String user) {
                print("onOccurError", error.getCode(), user);
            }

            @Override
            public void onRemoteVideoAvailable(String user, int sessionType) {
                print("onRemoteVideoAvailable", user);
            }

            @Override
            public void onFirstFrameAvailable(String user, int sessionType) {
                print("onFirstFrameAvailable", user, "player prepared");
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation, int sessionType, String uid) {
                print("onFrameResolutionChanged", uid, width + "x" + height);
            }

            @Override
            public void onCompletion(String user, int sessionType) {
                print("onCompletion", user);
            }

            @Override
            public void onSeekComplete(String user, int sessionType) {
                print("onSeekComplete", user);
            }

            @Override
            public void onBufferingUpdate(String user, int sessionType, int percent) {
                print("onBufferingUpdate", user, percent + "%");
            }
        });

        // Entering as audience; the later switchRole call turns this user into an anchor.
        bLive.enterRoom(new BLiveDef.BLiveParams("app1", "room1", "user1", "sig1", BLiveDef.BLiveRoleType.BLiveRoleAudience));
        waitFor("onEnterBLiveRoom");

        BLiveDef.MixLayoutCanvasBean canvas = new BLiveDef.MixLayoutCanvasBean(1280, 720, false, "#000000",
                BLiveDef.BLiveFitMode.MODE_FIT, new BLiveDef.MixLayoutVideoBean(true, "h264", 1000, 15, 2));
        bLive.startMixTranscode(new BLiveDef.MixStreamParams("task1", BLiveDef.BLiveLayoutMode.LAYOUT_DEFAULT, false,
                canvas, new ArrayList<>()));
        waitFor("onMixStreamAdded");
        // Without media info for this address the shadow player would not accept it. Here 60_000
        // is the duration in ms and 100 is the preparation delay in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(60_000, 100));
        bLive.playMixStream(new SurfaceRenderView(context), "task1", true, true);
        // onFirstFrameAvailable arrives once the shadow player reports that it is prepared.
        waitFor("onFirstFrameAvailable");
        // Playback is stopped before the transcode task that feeds it.
        bLive.stopMixStream("task1");
        bLive.stopMixTranscode("task1");
        waitFor("onStopTranscode");

        bLive.switchRole(BLiveDef.BLiveRoleType.BLiveRoleAnchor);
        // After the switch to anchor, the example waits for the RTC room entry before it makes an
        // RTC call.
        waitFor("onEnterRoom");
        // A null return means the call succeeded; otherwise the error's code is printed.
        BLiveError muted = bLive.muteLocalAudio(true);
        System.out.println("muteLocalAudio(true) returned " + (muted == null ? "no error" : muted.getCode()));

        bLive.exitRoom();
        waitFor("onExitBLiveRoom");
        // The listener is cleared before the shared instance is destroyed, and the servers are
        // stopped last.
        bLive.setListener(null);
        BLive.destroySharedInstance();
        servers.stop();
    }
}
