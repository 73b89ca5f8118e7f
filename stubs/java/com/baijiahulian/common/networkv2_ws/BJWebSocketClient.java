/*
 * Stand-in for the BaiJiaHuLian WebSocket client (com.baijiahulian.common.networkv2_ws), outside
 * code of the BLive SDK: the members that WSServer uses, handing on to OkHttp's WebSocket. Text sent
 * before the socket opens goes out once it opens; connect replaces the socket, and disconnect
 * closes it; a replaced or closed socket tells the listener nothing more.
 */
package com.baijiahulian.common.networkv2_ws;

import com.baijiahulian.common.networkv2.BJNetworkClient;
import com.baijiahulian.common.networkv2_ws.common.BJMessageBody;
import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientListener;
import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiahulian.common.networkv2_ws.common.IBJNetworkClient;
import com.baijiayun.utils.LogUtil;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class BJWebSocketClient implements IBJNetworkClient {

    public enum LogLevel {
        None,
        Info
    }

    private final BJNetworkClient networkClient;
    private BJNetworkClientListener listener;
    private String address;
    private String clientName = "";
    private LogLevel logLevel = LogLevel.None;
    private volatile BJNetworkClientState state = BJNetworkClientState.Offline;
    private volatile WebSocket webSocket;

    public BJWebSocketClient(String address, BJNetworkClient networkClient) {
        this.address = address;
        this.networkClient = networkClient;
    }

    public void setListener(BJNetworkClientListener listener) {
        this.listener = listener;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public BJNetworkClientState getState() {
        return state;
    }

    public void connect() {
        Request request = new Request.Builder().url(address).build();
        synchronized (this) {
            if (webSocket != null) {
                webSocket.cancel();
            }
            webSocket = networkClient.getOkHttpClient().newWebSocket(request, new SocketListener());
        }
        log("connect " + address);
        setState(BJNetworkClientState.Connecting);
    }

    public void disconnect() {
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
            webSocket = null;
        }
        if (socket != null) {
            log("disconnect");
            socket.close(1000, null);
        }
        setState(BJNetworkClientState.Offline);
    }

    public void sendMessage(String text) {
        WebSocket socket = webSocket;
        log("send " + text);
        if ((socket == null || !socket.send(text)) && listener != null) {
            listener.onSentMessageFailure(this, new BJMessageBody(text));
        }
    }

    private void setState(BJNetworkClientState state) {
        if (this.state != state) {
            this.state = state;
            if (listener != null) {
                listener.onStateChanged(this, state);
            }
        }
    }

    private void log(String message) {
        if (logLevel == LogLevel.Info) {
            LogUtil.i(clientName, message);
        }
    }

    private class SocketListener extends WebSocketListener {

        private boolean isCurrent(WebSocket socket) {
            return socket == webSocket && listener != null;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (isCurrent(socket)) {
                setState(BJNetworkClientState.Connected);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (isCurrent(socket)) {
                log("receive " + text);
                listener.onMessage(BJWebSocketClient.this, text);
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            if (isCurrent(socket)) {
                listener.onMessage(BJWebSocketClient.this, bytes);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            if (isCurrent(socket)) {
                setState(BJNetworkClientState.Offline);
                listener.onClose(BJWebSocketClient.this);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (isCurrent(socket)) {
                log("failure " + t);
                setState(BJNetworkClientState.Offline);
                listener.onFailure(BJWebSocketClient.this, t);
            }
        }
    }
}
