/*
 * Drives the shared BLive instance through room entry, exit and server-side endings against the
 * local servers set up by RoomTestBase. Each test acts on bLive and then awaits a recorded
 * callback, whose value it checks, or reads the requests that the servers captured. Results and
 * reasons come back as the text after the callback name, such as "-15" or "6".
 */
package com.baijiayun.blive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef.BLiveRoleType;
import com.google.gson.JsonObject;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCDef;
import org.junit.Test;

public class BLiveRoomTest extends RoomTestBase {

    @Test
    public void audienceEntersWithTokenAndLogin() {
        enter(BLiveRoleType.BLiveRoleAudience);

        // A successful entry gives a non-negative result; the failures in the next test come back
        // as negative codes.
        assertTrue(Long.parseLong(await("onEnterBLiveRoom")) >= 0);
        // servers keeps request bodies in arrival order, so index 0 is this entry's token request,
        // and the login then carries the room id joined to the app id.
        JsonObject token = servers.tokenRequests.get(0);
        assertEquals("room1", token.get("room_id").getAsString());
        assertEquals("user1", token.get("user_id").getAsString());
        assertEquals("sig1", token.get("sig").getAsString());
        JsonObject login = servers.roomRequests.get(0);
        assertEquals("loginReq", login.get("method").getAsString());
        assertEquals("room1@app1", login.getAsJsonObject("params").get("roomId").getAsString());
    }

    @Test
    public void refusedSignatureAndMissingNetworkEndTheEntry() {
        bLive.setListener(listener);
        // An empty signature fails with -15, reported both through onError and as the entry
        // result.
        bLive.enterRoom(params(BLiveRoleType.BLiveRoleAudience, ""));
        assertEquals("-15", await("onError"));
        assertEquals("-15", await("onEnterBLiveRoom"));

        // Clearing events and rebuilding the shared instance matters because await returns the
        // earliest match, so the old "-15" entry result would otherwise be read again.
        events.clear();
        BLive.destroySharedInstance();
        bLive = BLive.sharedInstance(context);
        bLive.setListener(listener);
        // The Robolectric shadow with no active network makes the device look offline, so the
        // entry ends with -1 even with a good signature.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        bLive.enterRoom(params(BLiveRoleType.BLiveRoleAudience, "sig1"));
        assertEquals("-1", await("onEnterBLiveRoom"));
    }

    @Test
    public void anchorAlsoEntersTheRtcRoom() {
        enter(BLiveRoleType.BLiveRoleAnchor);

        // With the anchor role, the RTC room's onEnterRoom also fires after the BLive entry.
        assertTrue(Long.parseLong(await("onEnterRoom")) >= 0);
    }

    @Test
    public void pureWebrtcGoesStraightToBrtc() {
        // With pure WebRTC on, setListener passes this same listener to the BRTC shared instance,
        // which the assertSame checks.
        bLive.setPureWebrtc(true);
        bLive.setListener(listener);
        BRTC brtc = BRTC.sharedInstance(context);
        assertSame(listener, brtc.getListener());

        bLive.enterRoom(params(BLiveRoleType.BLiveRoleAudience, "sig1"));
        await("onEnterRoom");
        // BRTC's recorded enterRoom arguments show audience parameters sent as anchor, with the
        // bare room id, and no token request made.
        BRTCDef.BRTCParams params = (BRTCDef.BRTCParams) brtc.getArguments("enterRoom")[0];
        assertEquals(BRTCDef.BRTCRoleType.BRTCRoleAnchor, params.role);
        assertEquals("room1", params.roomId);
        assertTrue(servers.tokenRequests.isEmpty());
    }

    @Test
    public void exitClosesTheRoomSocket() {
        enter(BLiveRoleType.BLiveRoleAudience);

        bLive.exitRoom();
        // An exit asked for by the app reports reason 6; the socket close is polled because it
        // reaches the server asynchronously.
        assertEquals("6", await("onExitBLiveRoom"));
        awaitTrue("room socket closed", () -> servers.closedRoomSockets.get() == 1);
    }

    @Test
    public void serverNoticesEndTheRoom() {
        // Each row is the notice method, the parameter key to fill with "user1" (empty for none)
        // and the expected exit reason.
        String[][] cases = {{"releaseRoom", "reason", "1"}, {"kickOutUser", "userId", "3"}, {"conflictLogin", "", "4"}};
        for (String[] notice : cases) {
            // The instance is fetched again each round, and enter clears events, so each await
            // reads this round's exit reason.
            bLive = BLive.sharedInstance(context);
            enter(BLiveRoleType.BLiveRoleAudience);
            JsonObject params = new JsonObject();
            if (!notice[1].isEmpty()) {
                params.addProperty(notice[1], "user1");
            }
            servers.push(notice[0], params);
            assertEquals(notice[0], notice[2], await("onExitBLiveRoom"));
        }
        // Because enter cleared events at the start of each round, this -12 error was recorded
        // during the last round, conflictLogin.
        assertEquals("-12", await("onError"));
    }

    @Test
    public void roomServerLossIsReported() throws Exception {
        enter(BLiveRoleType.BLiveRoleAudience);

        // Cutting the room socket from the server side is reported as error -11.
        servers.dropRoomSocket();
        assertEquals("-11", await("onError"));
    }
}
