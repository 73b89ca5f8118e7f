/*
 * Holds the constants shared across the BLive code: request type names in three groups, each
 * headed by its own key (API_ACTION, SERVER_ACTION, SDK_ACTION), plus result codes, network type
 * labels and log levels. Several type strings recur across groups, so a value alone does not show
 * which group it belongs to.
 */
package com.baijiayun.blive.bean;

/**
 * Blive 常量
 */
public final class BLiveActions {

    // BLive Api 请求
    public static final String API_ACTION = "apiAction";

    /**
     * Blive Api请求获取相关参数请求类型
     */
    public static final String ENTER_ROOM = "enterRoom";        // 进入直播房间
    /**
     * Exit counterpart of ENTER_ROOM in the API request group.
     */
    public static final String EXIT_ROOM = "exitRoom";
    public static final String SWITCH_ROLE = "switchRole";      // 切换角色
    public static final String START_MIXSTREAM = "startMixTranscode"; // 开始转码
    public static final String STOP_MIXSTREAM = "stopMixTranscode";
    public static final String SET_RTC_TYPE = "setRtcType";
    //直播播放
    public static final String START_PLAY = "startPlay";
    public static final String STOP_PLAY = "stopPlay";

    /**
     * Key for the long-connection group; its value differs from API_ACTION and SDK_ACTION.
     */
    public static final String SERVER_ACTION = "action";              // 长连接请求

    /**
     * 长连接接收到请求类型
     */
    public static final String ENTERROOM_REQ = "enterRoom";        // 进入直播房间
    public static final String LEAVEROOM_REQ = "leaveRoom";        // 离开直播房间
    public static final String USER_UPDATE = "userUpdate"; // 某用户状态发生改变
    /**
     * Same value as SWITCH_ROLE in the API group.
     */
    public static final String SWITCH_RELE_REQ = "switchRole";
    public static final String RECV_STREAMADD = "streamAdded";     // 收到流添加请求
    public static final String RECV_STREAMUPDATE = "streamUpdate"; // 收到流状态更改请求
    public static final String RECV_STREAMREMOVE = "streamRemove"; // 收到流删除请求
    /**
     * Same values as START_MIXSTREAM and STOP_MIXSTREAM, so both groups share the transcode type
     * strings.
     */
    public static final String STARTMIXSTREAM_REQ = "startMixTranscode";       //开始转码
    public static final String STOPMIXSTREAM_REQ = "stopMixTranscode";       //停止转码
    public static final String MIXEDNOTIFICATION = "mixedNotification";  //转码状态提醒
    public static final String NETWORK_CHANGE = "networkChange"; // 网络变化


    // rtc相关接口
    public static final String SDK_ACTION = "sdkAction";

    /**
     * RTC sdk接口类型
     */
    public static final String ENTER_RTC_ROOM = "enterRtcRoom";//rtc 进入房间
    public static final String EXIT_RTC_ROOM = "exitRtcRoom";//rtc 离开房间
    /**
     * Same value as ENTER_ROOM and ENTERROOM_REQ.
     */
    public static final String ENTER_BLIVE_ROOM = "enterRoom";//进入直播房间
    public static final String EXIT_BLIVE_ROOM = "exitRoom";
    //直播播放
    public static final String CREATE_PLAYER = "createPlayer";
    public static final String INIT_PLAYER = "initPlayer";
    /**
     * The SDK_ prefix keeps these names distinct from START_PLAY and STOP_PLAY while the string
     * values are identical.
     */
    public static final String SDK_START_PLAY = "startPlay";
    public static final String SDK_STOP_PLAY = "stopPlay";
    public static final String RESUME_PLAY = "resumePlay";

    //Api/sdk 请求响应结果
    public static final int SUCCESS = 1;
    /**
     * Results are 1 for success and 0 for failure; ERROR_CODE below is a separate value from both.
     */
    public static final int FAIL = 0;

    // Api/sdk 请求响应 错误返回
    public static final int ERROR_CODE = 200;

    /**
     * 网络类型
     */
    public final static String NET_2G = "2G";
    /**
     * Mobile generations use upper-case labels, while wifi and unknown are lower-case.
     */
    public final static String NET_3G = "3G";
    public final static String NET_4G = "4G";
    public final static String NET_5G = "5G";
    public final static String NET_WIFI = "wifi";
    public final static String NET_UNKNOWN = "unknown";

    /**
     * BLive日志级别
     */
    public static final int BLIVE_LOG_LEVEL_VERBOSE = 0;
    /**
     * Levels rise from 0 (verbose) to 4 (error), so a larger number means a more severe level.
     */
    public static final int BLIVE_LOG_LEVEL_DEBUG = 1;
    public static final int BLIVE_LOG_LEVEL_INFO = 2;
    public static final int BLIVE_LOG_LEVEL_WARN = 3;
    public static final int BLIVE_LOG_LEVEL_ERROR = 4;

    /**
     * Package-private constructor; every member is static, so an instance carries no state.
     */
    BLiveActions() {}
}
