/*
 * Builds diagnostic records and posts them as JSON to a report service. initReport stores the room
 * and user identity and creates the service from reportUrl. Each reportRetrofit call combines that
 * identity, the current call id, the role and the network type with the event's own fields.
 * Records are dropped until initReport has run, and also whenever their level is below the level
 * given to initReport. Sending happens on RxJava's io scheduler, and a refusal or failure is only
 * logged.
 */
package com.baijiayun.blive.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.utils.BLiveLogger;
import com.google.gson.JsonObject;

import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * BLive 诊断信息上报：只上报级别不低于服务下发级别的记录
 */
public class ReportManager {

    private static final String TAG = "ReportManager";

    /**
     * Shared instance; destory clears it, so the next getInstance returns a manager that drops
     * every report until initReport runs again.
     */
    private static ReportManager instance;

    private ApiService reportService;
    private Context context;
    private String roomId;
    private String appId;
    private String userId;
    private String userNumber;
    private String callId = "";
    private int roleType;
    private int reportLevel;

    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    public static synchronized void destory() {
        instance = null;
    }

    /**
     * Stores the application context instead of the caller's, so the shared instance does not keep
     * a shorter-lived context alive.
     */
    public void initReport(String roomId, String appId, String userId, String userNumber, int roleType,
                           String reportUrl, int reportLevel, Context context) {
        this.roomId = roomId;
        this.appId = appId;
        this.userId = userId;
        this.userNumber = userNumber;
        this.roleType = roleType;
        this.reportLevel = reportLevel;
        this.context = context.getApplicationContext();
        // The slash is appended because Retrofit requires a base URL to end in "/".
        this.reportService = RetrofitManager.createApiService(reportUrl + "/");
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Only records built after this call carry the new role.
     */
    public void switchRole(int roleType) {
        this.roleType = roleType;
    }

    public void reportRetrofit(String type, String action, long timestamp, int status, long start, long end,
                               String message, int code, JsonObject options, int level) {
        // A null service means initReport has not run. With reportLevel 2, a level-1 record is
        // dropped and level-2 or level-3 records are sent.
        if (reportService == null || level < reportLevel) {
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("roomId", roomId);
        record.addProperty("appId", appId);
        record.addProperty("userId", userId);
        record.addProperty("userNumber", userNumber);
        record.addProperty("roleType", roleType);
        record.addProperty("callId", callId);
        // getNetworkType can read the context here because a non-null service implies initReport
        // already set it.
        record.addProperty("network", getNetworkType());
        record.addProperty("type", type);
        record.addProperty("action", action);
        record.addProperty("timestamp", timestamp);
        record.addProperty("status", status);
        record.addProperty("start", start);
        record.addProperty("end", end);
        record.addProperty("message", message);
        record.addProperty("code", code);
        record.addProperty("level", level);
        // Gson stores a null options object as JSON null.
        record.add("options", options);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), record.toString());
        // There is no observeOn, so both result handlers run on an io thread.
        reportService.getBLiveReportRes(body).subscribeOn(Schedulers.io()).subscribe(res -> {
            if (!res.isSuccess()) {
                BLiveLogger.e(TAG, action + " report refused: " + res.getCode());
            }
        }, throwable -> BLiveLogger.e(TAG, action + " report failed: " + throwable.getMessage()));
    }

    /**
     * Maps the active connection to a label. No connection, or one that is not connected, gives
     * unknown. Wi-Fi is tested before the mobile subtype, and any subtype not listed below also
     * maps to unknown.
     */
    private String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return BLiveActions.NET_UNKNOWN;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return BLiveActions.NET_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return BLiveActions.NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return BLiveActions.NET_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted as 4G together with LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return BLiveActions.NET_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return BLiveActions.NET_5G;
            default:
                return BLiveActions.NET_UNKNOWN;
        }
    }
}
