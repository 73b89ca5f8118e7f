/*
 * Stand-in for the BaiJiaHuLian WebSocket message (com.baijiahulian.common.networkv2_ws), outside
 * code of the BLive SDK: the text of a message that could not be sent.
 */
package com.baijiahulian.common.networkv2_ws.common;

public class BJMessageBody {
    public final String text;

    public BJMessageBody(String text) {
        this.text = text;
    }
}
