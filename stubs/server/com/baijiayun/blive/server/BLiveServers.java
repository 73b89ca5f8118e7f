/*
 * Stand-in for the BLive servers, outside the SDK: the sign-in web API that trades a signature for
 * a token (POST vrm/api/auth/token/blive), the room server (JSON-RPC over a WebSocket) and the
 * report collector (POST collection/blive/reports). One OkHttp MockWebServer on 127.0.0.1, for the
 * tests and the example only. Answers are computed from the requests; a test may push a notice to
 * the room socket or drop it.
 */
package com.baijiayun.blive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BLiveServers extends Dispatcher {

    private static final String TOKEN_PATH = "/vrm/api/auth/token/blive";
    private static final String REPORT_PATH = "/collection/blive/reports";
    private static final String ROOM_PATH = "/room";
    private static final String HOST = "127.0.0.1";
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private volatile WebSocket roomSocket;
    private volatile String roomId = "";
    private volatile String userId = "";

    /** Bodies of the token requests, in order */
    public final List<JsonObject> tokenRequests = new CopyOnWriteArrayList<>();
    /** JSON-RPC requests that reached the room server, in order */
    public final List<JsonObject> roomRequests = new CopyOnWriteArrayList<>();
    /** Records that reached the report collector, in order */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** Room sockets that the SDK closed */
    public final AtomicInteger closedRoomSockets = new AtomicInteger();
    /** services.report.blive_log_level handed out with each token */
    public volatile int reportLevel = 1;

    public void start() throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start(InetAddress.getByName(HOST), 0);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The web API's address, for RetrofitManager.hostUrl */
    public String getUrl() {
        return address("http://", "/");
    }

    private String address(String scheme, String path) {
        return scheme + HOST + ":" + server.getPort() + path;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (TOKEN_PATH.equals(path)) {
            return answer(token(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject()));
        }
        if (REPORT_PATH.equals(path)) {
            reports.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
            return answer(code(200));
        }
        if (ROOM_PATH.equals(path)) {
            return new MockResponse().withWebSocketUpgrade(new RoomListener());
        }
        return new MockResponse().setResponseCode(404);
    }

    private JsonObject token(JsonObject request) {
        tokenRequests.add(request);
        // The signature is not verified: any non-empty sig gets a token, whereas the real sign-in
        // API checks it. Only a missing or empty sig is refused, with code 401.
        String sig = request.has("sig") ? request.get("sig").getAsString() : "";
        if (sig.isEmpty()) {
            JsonObject refused = code(401);
            refused.addProperty("msg", "signature refused");
            return refused;
        }
        String token = request.get("room_id").getAsString() + ":" + request.get("user_id").getAsString()
                + ":" + Integer.toHexString(sig.hashCode());
        issuedTokens.add(token);

        JsonObject agent = new JsonObject();
        agent.addProperty("location", HOST);
        agent.addProperty("delay", 0);
        agent.addProperty("url", address("ws://", ROOM_PATH));
        JsonArray agents = new JsonArray();
        agents.add(agent);
        JsonObject report = new JsonObject();
        report.addProperty("blive_log_level", reportLevel);
        JsonObject services = new JsonObject();
        services.add("agents", agents);
        services.addProperty("collection", address("http://", "/collection/player/reports"));
        services.add("report", report);
        JsonObject data = new JsonObject();
        data.addProperty("bt", token);
        data.add("services", services);
        JsonObject answer = code(200);
        answer.add("data", data);
        return answer;
    }

    /** Sends a notice (a JSON-RPC call without id) on the room socket */
    public void push(String method, JsonObject params) {
        roomSocket.send(notice(method, params));
    }

    private static String notice(String method, JsonObject params) {
        JsonObject notice = new JsonObject();
        notice.addProperty("jsonrpc", "2.0");
        notice.addProperty("method", method);
        notice.add("params", params);
        return notice.toString();
    }

    /** Drops the open connections, the room socket's among them, as a network loss would */
    @SuppressWarnings("unchecked")
    public void dropRoomSocket() throws Exception {
        Field openSockets = MockWebServer.class.getDeclaredField("openClientSockets");
        openSockets.setAccessible(true);
        for (Socket socket : (Set<Socket>) openSockets.get(server)) {
            socket.close();
        }
    }

    /** The stream notice that a mix task's addresses are built into */
    public JsonObject streamOf(String taskId) {
        String path = "/live/" + taskId;
        JsonObject cdn = new JsonObject();
        cdn.addProperty("resolution", "raw");
        cdn.addProperty("rtmpUrl", address("rtmp://", path));
        cdn.addProperty("flvUrl", address("http://", path + ".flv"));
        cdn.addProperty("m3u8Url", address("http://", path + ".m3u8"));
        JsonArray cdnList = new JsonArray();
        cdnList.add(cdn);
        JsonObject resolution = new JsonObject();
        resolution.addProperty("cdnName", HOST);
        resolution.add("cdnList", cdnList);
        JsonArray resolutions = new JsonArray();
        resolutions.add(resolution);
        JsonArray streams = new JsonArray();
        streams.add(address("rtmp://", path));
        JsonObject stream = task(taskId);
        stream.add("streamList", streams);
        stream.add("streamResolutionList", resolutions);
        return stream;
    }

    private JsonObject task(String taskId) {
        JsonObject task = new JsonObject();
        task.addProperty("roomId", roomId);
        task.addProperty("taskId", taskId);
        return task;
    }

    private static JsonObject code(int code) {
        JsonObject object = new JsonObject();
        object.addProperty("code", code);
        return object;
    }

    private static MockResponse answer(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private class RoomListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            roomSocket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            roomRequests.add(request);
            JsonObject params = request.has("params") && request.get("params").isJsonObject()
                    ? request.getAsJsonObject("params") : new JsonObject();
            String method = request.get("method").getAsString();
            JsonObject result = null;
            JsonObject notice = null;
            switch (method) {
                case "loginReq":
                    if (issuedTokens.contains(params.get("token").getAsString())) {
                        roomId = params.get("roomId").getAsString();
                        userId = params.get("userId").getAsString();
                        result = code(0);
                        result.addProperty("callId", roomId + "/" + userId);
                    }
                    break;
                case "heartbeat":
                    result = new JsonObject();
                    result.add("timestamp", params.get("timestamp"));
                    break;
                case "switchRole":
                    result = code(0);
                    result.addProperty("userId", userId);
                    result.add("roleType", params.get("roleType"));
                    break;
                case "startMixTranscode":
                    result = task(params.get("taskId").getAsString());
                    notice = streamOf(params.get("taskId").getAsString());
                    method = "streamAdded";
                    break;
                case "stopMixTranscode":
                    result = task(params.get("taskId").getAsString());
                    notice = task(params.get("taskId").getAsString());
                    method = "streamRemoved";
                    break;
                default:
                    break;
            }
            JsonObject response = new JsonObject();
            response.addProperty("jsonrpc", "2.0");
            response.add("id", request.get("id"));
            if (result != null) {
                response.add("result", result);
            } else {
                JsonObject error = code(-32600);
                error.addProperty("message", method + " refused");
                response.add("error", error);
            }
            webSocket.send(response.toString());
            if (notice != null) {
                webSocket.send(notice(method, notice));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closedRoomSockets.incrementAndGet();
            webSocket.close(code, null);
        }
    }
}
