/*
 * Stand-in for the BRTC real-time engine's statistics (org.brtc.sdk), outside code of the BLive
 * SDK: the SDK only hands it on, so it has no members.
 */
package org.brtc.sdk.model.output;

public class BRTCStatistics {
}
