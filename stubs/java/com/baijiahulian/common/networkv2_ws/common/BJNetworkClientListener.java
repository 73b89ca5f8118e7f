/*
 * Stand-in for the BaiJiaHuLian WebSocket client's listener (com.baijiahulian.common.networkv2_ws),
 * outside code of the BLive SDK: the callbacks that WSServer and RoomServer implement.
 */
package com.baijiahulian.common.networkv2_ws.common;

import okio.ByteString;

public interface BJNetworkClientListener {
    void onStateChanged(IBJNetworkClient client, BJNetworkClientState state);

    void onMessage(IBJNetworkClient client, String text);

    void onMessage(IBJNetworkClient client, ByteString bytes);

    void onSentMessageFailure(IBJNetworkClient client, BJMessageBody messageBody);

    void onFailure(IBJNetworkClient client, Throwable throwable);

    void onClose(IBJNetworkClient client);

    void onReconnect(IBJNetworkClient client);
}
