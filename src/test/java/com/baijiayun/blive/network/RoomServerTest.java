/*
 * Checks RoomServer's request ordering without any socket. sendMessage is overridden to parse each
 * outgoing JSON request into sent, and server answers are fed directly into onMessage. The tests
 * show that a request made before login is held until the login answer arrives, and that answers
 * reaching subscribers are released in request order even when they arrive out of order.
 */
package com.baijiayun.blive.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baijiayun.blive.bean.LoginReq;
import com.baijiayun.blive.context.BLiveDef;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomServerTest {

    private final List<JsonObject> sent = new ArrayList<>();
    private final RoomServer roomServer = new RoomServer() {
        @Override
        protected void sendMessage(String request) {
            sent.add(JsonParser.parseString(request).getAsJsonObject());
        }
    };

    private void login() {
        roomServer.login(new LoginReq("room1@app1", "user1", 0, "token", new BLiveDef.BLiveExtraParams()));
        // A fake answer to request id 1 with code 0 completes the login.
        roomServer.onMessage(null, "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"code\":0,\"callId\":\"c1\"}}");
    }

    @Test
    public void requestsBeforeLoginGoOutAfterIt() {
        roomServer.switchRole(BLiveDef.BLiveRoleType.BLiveRoleAnchor);
        // A switchRole made before login is not sent yet.
        assertTrue(sent.isEmpty());

        login();
        assertEquals("loginReq", sent.get(0).get("method").getAsString());
        assertEquals("switchRole", sent.get(1).get("method").getAsString());
        // The held request goes out after login with the next id, 2.
        assertEquals(2, sent.get(1).get("id").getAsInt());
    }

    @Test
    public void answersAreHandledInRequestOrder() {
        List<String> handled = new ArrayList<>();
        roomServer.getSubjectOfSwitchRole().subscribe(user -> handled.add("switchRole " + user.getRoleType()));
        roomServer.getSubjectOfStopMixTranscode().subscribe(taskId -> handled.add("stop " + taskId));
        login();
        roomServer.switchRole(BLiveDef.BLiveRoleType.BLiveRoleAnchor);
        roomServer.stopMixTranscode("task1");

        // The answer to id 3 (stopMixTranscode) arrives first and is held; once id 2 is answered,
        // both are handled in request order.
        roomServer.onMessage(null, "{\"id\":3,\"result\":{\"roomId\":\"room1@app1\",\"taskId\":\"task1\"}}");
        assertTrue(handled.isEmpty());
        roomServer.onMessage(null, "{\"id\":2,\"result\":{\"code\":0,\"userId\":\"user1\",\"roleType\":1}}");
        assertEquals(Arrays.asList("switchRole BLiveRoleAnchor", "stop task1"), handled);
    }
}
