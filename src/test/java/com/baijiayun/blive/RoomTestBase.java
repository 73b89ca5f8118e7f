/*
 * Shared Robolectric setup for BLive room tests: before each test it starts the local servers,
 * points RetrofitManager at them and takes the BLive shared instance, and afterwards it undoes all
 * three. The listener and observer turn callbacks into "name value" strings in events. Tests then
 * call await, which polls that list while idling the main looper, so their assertions compare
 * callback values as strings.
 */
package com.baijiayun.blive;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.blive.context.BLiveError;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.RetrofitManager;
import com.baijiayun.blive.player.BLiveRtmpEventObserver;
import com.baijiayun.blive.server.BLiveServers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs BLive against the servers' stand-in and keeps every callback as "name value"
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoomTestBase {

    /**
     * CopyOnWriteArrayList lets callbacks append while find iterates over the list, without a
     * ConcurrentModificationException.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final BLiveServers servers = new BLiveServers();
    protected Context context;
    protected BLive bLive;

    /**
     * Only the callback name and its first scalar argument are kept; beans, error messages and
     * extras are dropped, so tests cannot assert on them.
     */
    protected final BLiveListener listener = new BLiveListener() {
        @Override
        public void onEnterBLiveRoom(long result) {
            events.add("onEnterBLiveRoom " + result);
        }

        @Override
        public void onExitBLiveRoom(int reason) {
            events.add("onExitBLiveRoom " + reason);
        }

        @Override
        public void onSwitchRole(BLiveDef.BLiveRoleType role) {
            events.add("onSwitchRole " + role);
        }

        @Override
        public void onMixStreamAdded(String taskId, MixSteamAddressBean bean) {
            events.add("onMixStreamAdded " + taskId);
        }

        @Override
        public void onMixStreamUpdate(String taskId, MixSteamAddressBean bean) {
            events.add("onMixStreamUpdate " + taskId);
        }

        @Override
        public void onMixStreamRemoved(String taskId) {
            events.add("onMixStreamRemoved " + taskId);
        }

        @Override
        public void onStartTranscode(String taskId) {
            events.add("onStartTranscode " + taskId);
        }

        @Override
        public void onStopTranscode(String taskId) {
            events.add("onStopTranscode " + taskId);
        }

        @Override
        public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
            // Only the code is kept, for example "onError -15".
            events.add("onError " + errorCode);
        }

        @Override
        public void onEnterRoom(long result) {
            events.add("onEnterRoom " + result);
        }
    };

    /**
     * Records lag, errors by code, video availability and first frames; resolution, completion,
     * seek and buffering callbacks record nothing and so can't be awaited.
     */
    protected final BLiveRtmpEventObserver observer = new BLiveRtmpEventObserver() {
        @Override
        public void onRtmpLag(String user) {
            events.add("onRtmpLag " + user);
        }

        @Override
        public void onOccurError(BLiveError error, String user) {
            events.add("onOccurError " + error.getCode());
        }

        @Override
        public void onRemoteVideoAvailable(String user, int sessionType) {
            events.add("onRemoteVideoAvailable " + user);
        }

        @Override
        public void onFirstFrameAvailable(String user, int sessionType) {
            events.add("onFirstFrameAvailable " + user);
        }

        @Override
        public void onFrameResolutionChanged(int width, int height, int rotation, int sessionType, String uid) {
        }

        @Override
        public void onCompletion(String user, int sessionType) {
        }

        @Override
        public void onSeekComplete(String user, int sessionType) {
        }

        @Override
        public void onBufferingUpdate(String user, int sessionType, int percent) {
        }
    };

    @Before
    public void startServers() throws Exception {
        // The servers must be started before their URL is read; hostUrl is static, so BLive's HTTP
        // calls go to the local server.
        servers.start();
        RetrofitManager.hostUrl = servers.getUrl();
        context = RuntimeEnvironment.getApplication();
        bLive = BLive.sharedInstance(context);
    }

    @After
    public void stopServers() throws Exception {
        // The shared instance is destroyed and the static host is cleared so that the next test
        // builds a fresh BLive and does not inherit this server's URL.
        BLive.destroySharedInstance();
        RetrofitManager.hostUrl = null;
        servers.stop();
    }

    protected static BLiveDef.BLiveParams params(BLiveDef.BLiveRoleType role, String sig) {
        // Fixed ids: app "app1", room "room1" and user "user1", which the login sends as
        // "room1@app1".
        return new BLiveDef.BLiveParams("app1", "room1", "user1", sig, role);
    }

    protected static BLiveDef.MixStreamParams mix(String taskId) {
        // Mix parameters with a 640x360 canvas, FIT mode and h264 video, and an empty list as the
        // last argument; only the task id varies.
        BLiveDef.MixLayoutCanvasBean canvas = new BLiveDef.MixLayoutCanvasBean(640, 360, true, "#000000",
                BLiveDef.BLiveFitMode.MODE_FIT, new BLiveDef.MixLayoutVideoBean(true, "h264", 1000, 15, 2));
        return new BLiveDef.MixStreamParams(taskId, BLiveDef.BLiveLayoutMode.LAYOUT_DEFAULT, false, canvas, new ArrayList<>());
    }

    /** Forgets earlier events, enters with a good signature and waits for the room */
    protected void enter(BLiveDef.BLiveRoleType role) {
        events.clear();
        bLive.setListener(listener);
        bLive.enterRoom(params(role, "sig1"));
        // Only waits for the callback and does not check its value, so a failed entry returns here
        // too.
        await("onEnterBLiveRoom");
    }

    /** Idles the main looper until the condition holds, for 20 seconds at most */
    protected static void awaitTrue(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time; each pass runs pending main-looper work and then
        // sleeps 5 ms, giving other threads time to post results.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Robolectric's main looper runs posted tasks only when idled, so callbacks posted
            // there would never reach events without this.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than ending the wait early.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the first event that starts with the prefix, and returns its value */
    protected String await(String prefix) {
        awaitTrue(prefix, () -> find(prefix) != null);
        // The value is the text after the prefix, so "onEnterBLiveRoom -15" gives "-15".
        return find(prefix).substring(prefix.length()).trim();
    }

    protected String find(String prefix) {
        // The earliest matching event wins, so a repeated callback is hidden until events are
        // cleared.
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }
}
