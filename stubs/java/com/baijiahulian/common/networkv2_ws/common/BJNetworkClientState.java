/*
 * Stand-in for the BaiJiaHuLian WebSocket client's states (com.baijiahulian.common.networkv2_ws),
 * outside code of the BLive SDK.
 */
package com.baijiahulian.common.networkv2_ws.common;

public enum BJNetworkClientState {
    Offline,
    Connecting,
    Connected
}
