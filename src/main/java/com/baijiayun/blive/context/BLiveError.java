/*
 * Carries one error as an integer code, a message, an optional throwable and optional JSON
 * parameters, with a negative code constant for each kind of failure. The static getNewError
 * factories wrap the constructors, and every field stays changeable through setters after
 * construction.
 */
package com.baijiayun.blive.context;

import com.google.gson.JsonObject;

/**
 * BLive 错误
 */
public class BLiveError {

    /**
     * All codes are negative and leave gaps, for example -1, then -4 through -7, then -11.
     */
    public static final int CODE_ERROR_NETWORK_FAILURE = -1; //网络失败，链接超时，断网等情况
    public static final int CODE_ERROR_HTTP = -4; //HTTP请求错误
    public static final int CODE_ERROR_JSON_PARSE_FAIL = -5;
    public static final int CODE_ERROR_INVALID_PARAMS = -6;
    public static final int CODE_ERROR_ROOM_SERVER_FAILED = -7;
    public static final int CODE_ERROR_ROOM_SERVER_LOSE_CONNECTION = -11;
    public static final int CODE_ERROR_LOGIN_CONFLICT = -12;
    public static final int CODE_ERROR_STATUS_ERROR = -15;
    public static final int CODE_ERROR_NEW_SMALL_COURSE = -23;
    public static final int CODE_ERROR_ENTER_ROOM_FORBIDDEN = -24; //不许进入房间
    public static final int CODE_ERROR_DEVICE_NOT_SUPPORTED = -41;
    public static final int CODE_ERROR_HOST_UNKNOW = -48;
    public static final int CODE_ERROR_WEBRTC_TYPE_NOT_SUPPORT = -65;
    public static final int CODE_ERROR_RTC_ROOM_FAIL = -69;            //RTC进入房间失败
    public static final int CODE_ERROR_RTC_ROOM_LOSS_CONNECTION = -70; //RTC 连接断开
    public static final int CODE_ERROR_MIX_STREAM_ERROR = -71; //混流的错误
    public static final int CODE_ERROR_ROLE_TYPE_ERROR = -72; //角色参数的错误
    public static final int CODE_ERROR_PLAY_ERROR = -73; //播放失败的错误


    private int code;
    private String message;
    /**
     * Null unless the Throwable constructor or setException supplies one.
     */
    private Throwable exception;//运行时候的错误本身
    /**
     * Null until setParams is called; no constructor sets it.
     */
    private JsonObject params;//参数

    public BLiveError(int code) {
        this.code = code;
        // Empty string rather than null, so a code-only error yields "" from getMessage.
        this.message = "";
    }

    public BLiveError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public BLiveError(int code, Throwable exception) {
        this.code = code;
        this.exception = exception;
        // The message is copied once here, so a later setException does not change it. A null
        // exception throws NullPointerException, and a throwable without a message leaves message
        // null.
        this.message = exception.getMessage();
    }

    public static BLiveError getNewError(int code) {
        return new BLiveError(code);
    }

    public static BLiveError getNewError(int code, String desc) {
        return new BLiveError(code, desc);
    }

    /**
     * 默认 code 为 BLiveError.CODE_ERROR_HTTP
     *
     * @param throwable throwable
     */
    public static BLiveError getNewError(Throwable throwable) {
        // For example, getNewError(t) gives code -4 with t's message.
        return new BLiveError(BLiveError.CODE_ERROR_HTTP, throwable);
    }

    /**
     * code 为 code， Throwable的exception
     *
     * @param exception 错误原文
     */
    public static BLiveError getNewError(int code, Throwable exception) {
        return new BLiveError(code, exception);
    }


    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    public JsonObject getParams() {
        return params;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }
}
