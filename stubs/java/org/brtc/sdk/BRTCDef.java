/*
 * Stand-in for the BRTC real-time engine's definitions (org.brtc.sdk), outside code of the
 * BLive SDK: only the types and members that BLive, BLiveImpl and BLiveContextImpl use.
 */
package org.brtc.sdk;

public class BRTCDef {

    public enum BRTCRoleType {
        BRTCRoleAnchor
    }

    /**
     * This enum and several below declare no constants, so code built on the stub can pass only
     * null for them, unlike the real SDK, whose enums define values.
     */
    public enum BRTCAudioQuality {
    }

    public enum BRTCAudioRoute {
        BRTCAudioRouteSpeakerphone
    }

    public enum BRTCVideoStreamType {
    }

    public enum BRTCSystemVolumeType {
    }

    public enum BRTCLogLevel {
    }

    public enum BRTCVideoRotation {
    }

    public enum BRTCGSensorMode {
    }

    public static class BRTCParams {
        public String appId;
        public String roomId;
        public String userId;
        public String sign;
        public BRTCRoleType role = BRTCRoleType.BRTCRoleAnchor;

        public BRTCParams(String appId, String roomId, String userId, String sign) {
            this.appId = appId;
            this.roomId = roomId;
            this.userId = userId;
            this.sign = sign;
        }

        public BRTCParams(String appId, String roomId, String userId, String sign, BRTCRoleType role) {
            this(appId, roomId, userId, sign);
            this.role = role;
        }
    }

    public static class BRTCVideoEncParam {
    }

    public static class BRTCRenderParams {
    }

    public static class BRTCNetworkQosParam {
    }

    public static class BRTCScreenShareParams {
    }

    public static class BRTCVolumeInfo {
    }
}
