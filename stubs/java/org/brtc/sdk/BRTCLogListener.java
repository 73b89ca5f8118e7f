/*
 * Stand-in for the BRTC real-time engine's BRTCLogListener (org.brtc.sdk), outside code of the BLive SDK:
 * the SDK only hands it on, so it has no members.
 */
package org.brtc.sdk;

public interface BRTCLogListener {
}
