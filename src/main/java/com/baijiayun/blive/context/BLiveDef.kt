package com.baijiayun.blive.context

import com.google.gson.annotations.SerializedName

/**
 * Holder for the SDK's shared definitions. The nested types carry Gson names, so the JSON form of
 * each type depends on those annotations.
 */
class BLiveDef {
    /**
     * 角色
     */
    enum class BLiveRoleType(val type: Int) {
        /**
         * 观众
         */
        @SerializedName("0")
        BLiveRoleAudience(0),
        /**
         * 主播
         */
        @SerializedName("1")
        BLiveRoleAnchor(1),
    }

    /**
     * 混流布局
     */
    enum class BLiveLayoutMode(val layout: Int) {
        /**
         * 默认布局
         */
        LAYOUT_DEFAULT(1),
        /**
         * 画廊布局
         */
        LAYOUT_GALLERY(2),
        /**
         * 演讲布局(上一个大流,下面一排小流)
         */
        LAYOUT_SPEECH(3),
        /**
         * 浮动布局(大流,悬浮小流).
         */
        LAYOUT_FLOATING(4)
    }

    enum class BLiveFitMode(val mode: Int) {
        /**
         * LayOut Mode
         * Default: VideoRenderObjectFitTypeContain
         */
        MODE_FIT(0),
        /**
         * 视频大小不变，尽量填满画布, 超出区域居中裁剪
         */
        MODE_ASPECTFILL(1),
        /**
         * 视频拉伸填满
         */
        MODE_FILL(2)
    }

    /**
     * 连接参数
     */
    data class BLiveParams(
            val appId: String,
            val roomId: String,
            val userId: String,
            val sig: String,
            var type: BLiveRoleType) {

        /**
         * Declared in the body, so extra is left out of equals, hashCode and copy. A copy() starts
         * with a fresh default BLiveExtraParams.
         */
        var extra = BLiveExtraParams()
        /**
         * Replaces the data-class toString, so type and extra do not appear in the output.
         */
        override fun toString(): String {
            return "BRTCParams:{app: $appId, room:$roomId, user:$userId, sign:$sig}"
        }

    }

    class BLiveExtraParams {
        var userNumber = ""
        var sdkVersion = "2.9.12"
        var endType = "Android"
    }

    data class MixStreamParams(
            @Transient val mixStreamId: String,
            val mode: BLiveLayoutMode,
            val forceMix: Boolean,
            val canvas: MixLayoutCanvasBean,
            val cells: MutableList<MixStreamCellModel>
    )

    data class MixLayoutCanvasBean(
            val width: Int,
            val height: Int,
            var isPortrait: Boolean = true,
            var color: String ="#ff0000",
            var fitMode: BLiveFitMode = BLiveFitMode.MODE_FIT,
            var video: MixLayoutVideoBean = MixLayoutVideoBean()
    ) {
        override fun toString(): String {
            return "MixLayoutCanvasBean(width=$width, height=$height, isPortrait=$isPortrait, color=$color, fitMode=$fitMode, video=$video)"
        }
    }

    /**
     * 混流流信息
     */
    data class MixLayoutVideoBean(
            var useQp: Boolean = true,
            var codec: String = "h264",
            var bitrate: Int = 1000,
            var fps: Int = 15,
            var gop: Int = 2
    ) {
        override fun toString(): String {
            return "MixLayoutVideoBean(useQp=$useQp, codec=$codec, bitrate=$bitrate, fps=$fps, gop=$gop)"
        }
    }

    /**
     * Coordinates, size and zOrder start at 0, so a cell that is never set covers no area.
     */
    class MixStreamCellModel {
        /**
         * Required. Cell name, used for debugging
         */
        @SerializedName("cellName")
        var cellName: String? = null

        /**
         * Required. Stream identifier
         */
        @SerializedName("streamIdentifier")
        var streamIdentifier: StreamIdentifierBean? = null

        /**
         * Required. Top left point X coordinate value of the cell (resource selection cell)
         */
        @SerializedName("x")
        var x = 0

        /**
         * Required. Y coordinate value of the upper left point of the cell (element selection box)
         */
        @SerializedName("y")
        var y = 0

        /**
         * Required. Element selection box width
         */
        @SerializedName("width")
        var width = 0

        /**
         * Required. Element selection box height
         */
        @SerializedName("height")
        var height = 0

        /**
         * Required.
         * Flowcell: layer, sort dimension, z-axis dimension, which layer is on top of
         * Image cell: any higher level than stream cell
         * Higher values are more towards the top
         */
        @SerializedName("zOrder")
        var zOrder = 0

        /**
         * Optional
         * Layout mode, same Canvas.Fitmode
         */
        @SerializedName("fitMode")
        var fitMode = BLiveFitMode.MODE_FIT

        /**
         * Optional
         * Background color, RGB
         * Sample: #fffff
         */
        @SerializedName("color")
        var color: String? = null

        /**
         * Both fields start as null. Gson leaves null fields out unless serializeNulls is enabled.
         */
        class StreamIdentifierBean {
            /**
             * 流类型：
             * 直播：phone, sreen
             * 连麦：cross-chain
             */
            @SerializedName("type")
            var type: String? = null
            /**
             * 目前只支持字段data
             */
            @SerializedName("data")
            var data: DataBean? = null

            class DataBean {
                @SerializedName("userId")
                var userId: String? = null
            }
        }
    }

    /**
     * SDK清晰度
     */
    enum class BLiveResolution(val type: String) {
        /// 高清 16:9
        @SerializedName("high16x9")
        High16x9("high16x9"),

        /// 高清 4:3
        @SerializedName("high4x3")
        High4x3("high4x3"),

        /// 标清 16:9
        @SerializedName("std16x9")
        Std16x9("std16x9"),

        /// 标清 4:3
        @SerializedName("std4x3")
        Std4x3("std4x3"),

        /// 默认分辨率
        @SerializedName("raw")
        Raw("raw");
    }

    /**
     * Gson maps these by the string names. The type number is used only through the property, and
     * it matches the index in each comment.
     */
    enum class BLiveExitReason(val type: Int) {
        /**
         * 0 - 正常
         */
        @SerializedName("none")
        None(0),
        /**
         * 1 - 直播间已经关闭
         */
        @SerializedName("room_close")
        RoomClose(1),
        /**
         * 2 - Token过期，请刷新
         */
        @SerializedName("token_expire")
        TokenExpire(2),
        /**
         * 3 - 已经被踢出
         */
        @SerializedName("evicted")
        Evicted(3),
        /**
         * 4 - 被另一端互斥挤掉
         */
        @SerializedName("rejoined")
        ReJoined(4),
        /**
         * 5 - WebSocket已断开，请重新连接
         */
        @SerializedName("socket_closed")
        SocketClose(5),
        /**
         * 6 - SDK主动断开
         */
        @SerializedName("sdk_close_socket")
        SdkCloseSocket(6)
    }
}
