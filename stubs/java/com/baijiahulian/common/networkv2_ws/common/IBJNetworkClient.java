/*
 * Stand-in for the BaiJiaHuLian network client type (com.baijiahulian.common.networkv2_ws),
 * outside code of the BLive SDK: its listeners are told which client speaks.
 */
package com.baijiahulian.common.networkv2_ws.common;

public interface IBJNetworkClient {
}
