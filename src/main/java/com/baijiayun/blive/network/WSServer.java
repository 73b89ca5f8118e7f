package com.baijiayun.blive.network;

import com.baijiahulian.common.networkv2.BJNetworkClient;
import com.baijiahulian.common.networkv2_ws.BJWebSocketClient;
import com.baijiahulian.common.networkv2_ws.common.BJMessageBody;
import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientListener;
import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiahulian.common.networkv2_ws.common.IBJNetworkClient;
import com.baijiayun.blive.bean.Agent;
import com.baijiayun.blive.utils.BLiveLogger;
import com.baijiayun.blive.utils.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.List;

import okio.ByteString;

public abstract class WSServer implements BJNetworkClientListener {
    /**
     * Seconds between client-level pings configured on the network client.
     */
    private static final int PING_INTERVAL = 10;
    protected BJWebSocketClient wsClient;
    protected final Gson gson = JsonUtils.gson;
    protected final JsonParser jsonParser = new JsonParser();
    protected List<Agent> backupIpAddrs;
    protected int backupIndex = -1;
    protected int reconnectCount = 0;

    public WSServer() {
        this("");
    }

    public WSServer(String ipAddr) {
        this(ipAddr, 0);
    }

    /**
     * A port of 0 leaves the port out of the address. The default constructor passes an empty
     * host, giving just the scheme until setAddress is called.
     */
    public WSServer(String ipAddr, int port) {
        BJNetworkClient bjNetworkClient = new BJNetworkClient.Builder()
                .setUnCheckCertificate(false)
                .pingIntervalAtSeconds(PING_INTERVAL)
                .build();
        wsClient = new BJWebSocketClient(ipAddr, bjNetworkClient);
        wsClient.setListener(this);
        if (port == 0) {
            wsClient.setAddress("wss://" + ipAddr);
        } else {
            wsClient.setAddress("wss://" + ipAddr + ":" + port);
        }
        wsClient.setLogLevel(BLiveLogger.enable ? BJWebSocketClient.LogLevel.Info : BJWebSocketClient.LogLevel.None);
    }

    @SuppressWarnings("WeakerAccess")
    public void setClientName(String clientName) {
        wsClient.setClientName(clientName);
    }

    @Override
    public void onClose(IBJNetworkClient bjWebSocketClient) {

    }

    @Override
    public void onReconnect(IBJNetworkClient bjWebSocketClient) {
        // A reconnect callback only disconnects the client.
        wsClient.disconnect();
    }

    @Override
    public void onSentMessageFailure(IBJNetworkClient bjWebSocketClient, BJMessageBody bjMessageBody) {

    }

    @Override
    public void onStateChanged(IBJNetworkClient bjWebSocketClient, BJNetworkClientState bjNetworkClientState) {

    }

    @Override
    public void onMessage(IBJNetworkClient bjWebSocketClient, String textMsg) {

    }

    public BJNetworkClientState getWSConnectionState() {
        return wsClient.getState();
    }

    @Override
    public void onMessage(IBJNetworkClient bjWebSocketClient, ByteString message) {

    }

    @SuppressWarnings("WeakerAccess")
    public void setAddress(String addr, int port) {
        if (addr.contains(":")) {
            wsClient.setAddress("wss://" + addr);
        } else {
            wsClient.setAddress("wss://" + addr + ":" + port);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setAddress(String address) {
        wsClient.setAddress(address);
    }


    @SuppressWarnings("WeakerAccess")
    public void connect() {
        wsClient.setAddress(getCurrentIpAddress());
        wsClient.connect();
    }

    @SuppressWarnings("WeakerAccess")
    public String getCurrentIpAddress() {
        // Falls back to the client's current address when there are no backups or none is selected
        // yet.
        if (backupIpAddrs == null || backupIpAddrs.isEmpty() || backupIndex < 0) {
            return wsClient.getAddress();
        }

        Agent curAgent = backupIpAddrs.get(backupIndex);
        return curAgent.getUrl();
    }

    public void disconnect() {
        wsClient.disconnect();
    }

    protected void sendMessage(String text) {
        wsClient.sendMessage(text);
    }

}
