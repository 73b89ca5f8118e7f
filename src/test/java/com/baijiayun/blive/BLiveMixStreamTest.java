/*
 * Tests mix transcode start and stop, which role receives stream notices, and playback through
 * Robolectric's shadow of the platform player. They also cover retries after player errors, lag
 * and restarts pushed by the server, and streams not being replayed after a stop or exit. Before
 * each test, media info is registered for task1's first stream address, and every shadow player is
 * collected as it is created.
 */
package com.baijiayun.blive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef.BLiveRoleType;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.blive.player.SurfaceRenderView;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BLiveMixStreamTest extends RoomTestBase {

    /**
     * Shadow players in creation order, so index 0 is the first player the SDK built.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private String url;

    @Before
    public void servePlayers() {
        // The first address in task1's streamList, which is the address the SDK receives for that
        // task.
        url = servers.streamOf("task1").getAsJsonArray("streamList").get(0).getAsString();
        // A preparation delay of 0 lets players for this address become prepared as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void mixTranscodeStartsAndStops() {
        enter(BLiveRoleType.BLiveRoleAnchor);

        bLive.startMixTranscode(mix("task1"));
        assertEquals("task1", await("onStartTranscode"));
        bLive.stopMixTranscode("task1");
        assertEquals("task1", await("onStopTranscode"));
        // The third request the room server received must ask to stop "all".
        assertEquals("all", servers.roomRequests.get(2).getAsJsonObject("params").get("stop").getAsString());
    }

    @Test
    public void streamNoticesReachOnlyAnAudience() {
        enter(BLiveRoleType.BLiveRoleAudience);
        servers.push("streamAdded", servers.streamOf("task1"));
        assertEquals("task1", await("onMixStreamAdded"));
        servers.push("streamUpdate", servers.streamOf("task1"));
        assertEquals("task1", await("onMixStreamUpdate"));
        JsonObject removed = new JsonObject();
        removed.addProperty("taskId", "task1");
        servers.push("streamRemoved", removed);
        assertEquals("task1", await("onMixStreamRemoved"));

        bLive = BLive.sharedInstance(context);
        enter(BLiveRoleType.BLiveRoleAnchor);
        servers.push("streamAdded", servers.streamOf("task2"));
        bLive.startMixTranscode(mix("task3"));
        await("onStartTranscode");
        // Waiting for task3's start first means this check runs after the earlier push for task2,
        // and an anchor must not have been notified of it.
        assertNull(find("onMixStreamAdded task2"));
    }

    @Test
    public void playsTheAddedStreamAndItsUrl() {
        enter(BLiveRoleType.BLiveRoleAudience);
        bLive.setRtmpEngineObserver(observer);
        bLive.startMixTranscode(mix("task1"));
        await("onMixStreamAdded");

        SurfaceRenderView view = new SurfaceRenderView(context);
        bLive.playMixStream(view, "task1", true, true);
        assertEquals("task1", await("onRemoteVideoAvailable"));
        assertEquals("task1", await("onFirstFrameAvailable"));
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        // The view's holder must carry exactly one callback, the player's, after playback starts.
        assertEquals(1, shadowOf(view).getFakeSurfaceHolder().getCallbacks().size());

        SurfaceRenderView audioView = new SurfaceRenderView(context);
        // This overload passes the address directly; with video off, the view's holder must
        // receive no callback, as the check below asserts.
        bLive.playMixStream(audioView, "single", url, true, false);
        // Audio enabled gives full volume on both channels in MediaPlayer.init.
        assertEquals(1.0f, players.get(1).getLeftVolume(), 0.0f);
        assertTrue(shadowOf(audioView).getFakeSurfaceHolder().getCallbacks().isEmpty());

        bLive.stopMixStream("task1");
        // END means stopMixStream released the player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // An unknown task id reports through the listener's onError, while a stream with neither
        // audio nor video reports through the observer's onOccurError. Each path has its own code.
        bLive.playMixStream(view, "unknown", true, true);
        assertEquals("-71", await("onError"));
        bLive.playMixStream(view, "silent", url, false, false);
        assertEquals("-6", await("onOccurError"));
    }

    @Test
    public void playerErrorsAreRetriedThenReported() {
        // A negative preparation delay keeps the shadow player from ever becoming prepared. It
        // replaces the media info registered in servePlayers for the same address.
        ShadowMediaPlayer.MediaInfo neverPrepares = new ShadowMediaPlayer.MediaInfo(60_000, -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), neverPrepares);
        enter(BLiveRoleType.BLiveRoleAudience);
        bLive.setRtmpEngineObserver(observer);
        FrameLayout parent = new FrameLayout(context);
        SurfaceRenderView view = new SurfaceRenderView(context);
        parent.addView(view);

        bLive.playMixStream(view, "single", url, true, true);
        // Each error goes to the newest player, followed by 7 seconds of looper time. Five retries
        // produce players two through six, and the sixth error creates no seventh player and is
        // reported instead.
        for (int error = 0; error < 6; error++) {
            players.get(players.size() - 1).invokeErrorListener(1, -1004);
            ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertEquals(6, players.size());
        assertEquals("-73", await("onOccurError"));
        // The retries must leave the original view as the parent's only child.
        assertEquals(1, parent.getChildCount());
        assertTrue(parent.getChildAt(0) instanceof SurfaceRenderView);
    }

    @Test
    public void stalledPlayerLagsAndServerRestartsIt() {
        enter(BLiveRoleType.BLiveRoleAudience);
        bLive.setRtmpEngineObserver(observer);
        bLive.playMixStream(new SurfaceRenderView(context), "single", url, true, true);
        await("onFirstFrameAvailable");
        assertEquals("single", await("onRtmpLag"));

        // The pushed notice must create a second, prepared player and release the first.
        servers.push("pullStreamAgain", new JsonObject());
        awaitTrue("second player", () -> players.size() == 2 && players.get(1).isPrepared());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void closedOrDisposedStreamsAreNotReplayed() {
        enter(BLiveRoleType.BLiveRoleAudience);
        BLiveRtmpEngine engine = BLiveRtmpEngine.getInstance(context);
        bLive.playMixStream(new SurfaceRenderView(context), "single", url, true, true);
        // Pausing and then restarting streams must not revive a stream that was stopped, or one
        // left behind by exitRoom. That is why the player count stays at 1 and later at 2.
        engine.stopOrRestartAvStream(true, "");
        bLive.stopMixStream("single");
        engine.stopOrRestartAvStream(false, "");
        assertEquals(1, players.size());

        bLive.playMixStream(new SurfaceRenderView(context), "single", url, true, true);
        engine.stopOrRestartAvStream(true, "");
        bLive.exitRoom();
        engine.stopOrRestartAvStream(false, "");
        assertEquals(2, players.size());
    }
}
