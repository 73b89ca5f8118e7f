/*
 * Coordinates joining a live room: a queue of task items checks connectivity, trades the room id,
 * user id and signature for a token and service settings, logs into a room server over a
 * websocket, and for anchors also enters a BRTC room. The token, agent list and public IP written
 * by the token task are read by the room server task, so the queue order matters. Room server
 * subjects, subscribed once in the constructor, keep a cache of mix stream addresses and drive
 * role switches between pulling mixed RTMP streams as an audience and joining BRTC as a publisher.
 * BRTC callbacks and SDK errors go to the single BLiveListener, and outcomes are also sent to
 * ReportManager.
 */
package com.baijiayun.blive.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiayun.blive.R;
import com.baijiayun.blive.bean.Agent;
import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.bean.LoginReq;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.StreamCDNInfo;
import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.blive.bean.User;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.ApiService;
import com.baijiayun.blive.network.ReportManager;
import com.baijiayun.blive.network.RetrofitManager;
import com.baijiayun.blive.network.RoomServer;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.utils.BLiveLogger;
import com.baijiayun.blive.utils.SDKTaskQueue;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCListener;
import org.brtc.sdk.model.output.BRTCStatistics;
import org.jetbrains.annotations.NotNull;

public class BLiveContextImpl implements BLiveContext{

    /**
     * Default collection endpoint, used when the token response's services object has no
     * collection entry; the report base URL is also cut from it.
     */
    private static final String REPORT_URL="https://collection.example/collection/player/reports";
    /**
     * Keys of the token request body (room_id, user_id, sig) and of the token response (bt,
     * services and the entries read from inside services).
     */
    private static final String USER_ID="user_id";
    private static final String ROOM_ID="room_id";
    private static final String APP_ID="app_id";
    private static final String SIG="sig";
    private static final String TOKEN_ENV="bt";
    private static final String SERVICES="services";
    private static final String AGENTS="agents";
    private static final String PLAYER_REPORT="collection";
    private static final String REPORT="report";
    private static final String BLIVE_LOG_LEVEL="blive_log_level";
    /**
     * The three public IP keys are read only together: the IP is taken only when all three exist
     * and ip_accurate is true.
     */
    private static final String PUBLIC_IP="ip";
    private static final String PUBLIC_IP_ACCURATE="ip_accurate";
    private static final String PUBLIC_IP_URL="ip_url";
    //解码线程数
    private static final String DECODE_THREAD_COUNT="decode_thread_count";

    private Context context;
    private final Gson gson = new Gson();

    private BLiveListener bLiveListener;
    private BLiveDef.BLiveParams bLiveParams;
    /**
     * Set from the bt field when TaskItemRoomTokenEnter succeeds, and sent in the room server
     * LoginReq; empty until then.
     */
    private String token = "";

    private RoomServer bRoomServer;
    /**
     * Room server agents parsed from services.agents; the first is the primary address and the
     * whole list is passed as backups. An empty list makes TaskItemRoomServer fail with invalid
     * params.
     */
    private List<Agent> agentsList = new ArrayList<>();
    private SDKTaskQueue initiateTaskQueue;
    /**
     * Kept outside the task so each TaskItemRoomServer run disposes the previous failure
     * subscription before subscribing again, leaving at most one live failure handler.
     */
    private Disposable subscriptionOfRoomServerFailure;
    /**
     * True between BRTC onEnterRoom and onExitRoom; a switch to audience checks it to decide
     * whether to exit the RTC room.
     */
    private boolean isJoinWebRTCRoom = false;
    /**
     * Created lazily with getInstance(context) on first need, either for HTTP DNS info or for
     * playback; destroy disposes it when present.
     */
    private BLiveRtmpEngine rtmpEngine;
    /**
     * Mix stream addresses keyed by task id; the add, update and remove handlers keep it current
     * even without a listener, so a later switch to audience can replay each cached stream as
     * added.
     */
    private final Map<String, MixSteamAddressBean> streamMap = new HashMap<>();
    /**
     * Holds the constructor's room server subscriptions so destroy can dispose them all at once.
     */
    private final CompositeDisposable disposables= new CompositeDisposable();
    /**
     * Deploy type read from SharedPreferences in the constructor, 0 when absent.
     */
    private int kDeployType = 0;

    /**
     * Public IP from the token response, replaced only when the server marks it accurate; it goes
     * into the enterRoom report and to the RTMP engine.
     */
    private String publicIP = "";

    /**
     * Passes a mix stream's resolution list and timeout to the RTMP engine, creating the engine
     * first if needed; only the mix-address-added handler calls this, and only for an audience.
     */
    private void setHttpDnsInfo(MixSteamAddressBean bean){
        List<StreamResolution> streamResolutionList = bean.getStreamResolutionList();
        int timeout = bean.getTimeout();
        if(rtmpEngine == null) {
            rtmpEngine = BLiveRtmpEngine.getInstance(context);
        }
        rtmpEngine.setStreamAddedInfo(streamResolutionList,timeout);
    }

    /**
     * Report sink for every sdkAction and action event this class sends.
     */
    private ReportManager reportManager = ReportManager.getInstance();


    /**
     * Reads the deploy type and stores it in RetrofitManager.deployType before any request is
     * made, then subscribes to room server subjects whose handlers all run on the main thread. The
     * handlers read bLiveParams, so setLiveParams must be called before the room server emits.
     */
    public BLiveContextImpl(Context context) {
        this.context = context;

        SharedPreferences sp = context.getSharedPreferences("brtc", Context.MODE_PRIVATE);
        kDeployType = sp.getInt("kDeployType", 0);

        RetrofitManager.deployType = kDeployType;

        // Caches every added mix stream; only an audience with a listener gets HTTP DNS info
        // pushed to the engine and an onMixStreamAdded call. Other roles just cache it so a switch
        // to audience can announce it later.
        disposables.add(getRoomServer().getSubjectOfMixAddressAdd().observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixSteamAddressBean -> {
                    streamMap.put(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    if (bLiveListener != null && bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        setHttpDnsInfo(mixSteamAddressBean);
                        bLiveListener.onMixStreamAdded(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    }
                }));
        // An update replaces the cached entry under the same task id; unlike add, it does not
        // refresh the engine's HTTP DNS info.
        disposables.add(getRoomServer().getSubjectOfMixAddressUpdate().observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixSteamAddressBean -> {
                    streamMap.put(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    if (bLiveListener != null && bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        bLiveListener.onMixStreamUpdate(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    }
                }));
        // The entry leaves the cache before the listener is told, so a later role switch won't
        // replay it.
        disposables.add(getRoomServer().getSubjectOfMixAddressRemove().observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixSteamAddressBean -> {
                    streamMap.remove(mixSteamAddressBean.getTaskId());
                    if (bLiveListener != null && bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        bLiveListener.onMixStreamRemoved(mixSteamAddressBean.getTaskId());
                    }
                }));
        // The new role is written into bLiveParams first, so the mix handlers and later checks
        // already use it.
        disposables.add(getRoomServer().getSubjectOfSwitchRole().observeOn(AndroidSchedulers.mainThread()).subscribe(user -> {
            bLiveParams.setType(user.getRoleType());
            // Going to audience: leave BRTC if joined, report the exit with reason ReJoined, tell
            // the listener, then replay each cached mix stream as added so the audience can start
            // pulling it. With two cached task ids, for example, the listener gets two
            // onMixStreamAdded calls after onSwitchRole.
            if (user.getRoleType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {

                if (isJoinWebRTCRoom) {
                    BRTC.sharedInstance(context).exitRoom();
                    // The exit is reported as an instant event: start, action and end times are
                    // all this moment, with code 200.
                    long endTime = System.currentTimeMillis();

                    JsonObject object = new JsonObject();
                    object.addProperty("reason", BLiveDef.BLiveExitReason.ReJoined.name());
                    reportManager.reportRetrofit("sdkAction","exitRtcRoom",endTime, BLiveActions.SUCCESS, endTime, endTime, "", 200, object, BLiveActions.BLIVE_LOG_LEVEL_INFO);

                }
                if (bLiveListener != null) {
                    bLiveListener.onSwitchRole(user.getRoleType());
                }
                if (!streamMap.isEmpty()) {
                    Collection<String> keys = streamMap.keySet();
                    for (String key : keys) {
                        MixSteamAddressBean bean = streamMap.get(key);
                        if (bean != null) {
                            bLiveListener.onMixStreamAdded(bean.getTaskId(), bean);
                        }
                    }
                }
            } else {
                // Going to a publishing role: announce removal of every cached mix stream so the
                // listener stops mixed playback, then join BRTC; the cache itself is kept for a
                // later switch back.
                if (!streamMap.isEmpty()) {
                    Collection<String> keys = streamMap.keySet();

                    for (String key : keys) {

                        MixSteamAddressBean bean = streamMap.get(key);
                        if (bean != null) {
                            bLiveListener.onMixStreamRemoved(bean.getTaskId());
                        }
                    }
                }
                // The listener's onSwitchRole for this role comes from loginBRTCRoom only after
                // BRTC entry succeeds.
                loginBRTCRoom(user);
            }
        }));
        // Transcode start and stop notices are forwarded as they arrive, when a listener is set.
        disposables.add(getRoomServer().getSubjectOfStartMixTranscode().observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            if (bLiveListener != null) {
                bLiveListener.onStartTranscode(s);
            }
        }));
        disposables.add(getRoomServer().getSubjectOfStopMixTranscode().observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            if (bLiveListener != null) {
                bLiveListener.onStopTranscode(s);
            }
        }));
        // Calls stopOrRestartAvStream first with true and then with false, both with an empty
        // string; skipped when no RTMP engine has been created yet.
        disposables.add(getRoomServer().getSubjectOfPullStreamAgain().observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            Log.i("subscribe","pullStreamAgain");
            if (rtmpEngine != null){
                rtmpEngine.stopOrRestartAvStream(true, "");
                rtmpEngine.stopOrRestartAvStream(false, "");
            }
        }));

    }

    /**
     * Enters the BRTC room after a switch to a publishing role, with app id, room id, user id and
     * signature from bLiveParams. The listener is installed before enterRoom so the enter callback
     * can't be missed, and it forwards each BRTC event to bLiveListener when one is set. Unlike
     * TaskItemBRTCRoomServer, nothing here reports a task result.
     */
    private void loginBRTCRoom(final User user) {
        BRTCDef.BRTCParams params = new BRTCDef.BRTCParams(bLiveParams.getAppId(), bLiveParams.getRoomId(),bLiveParams.getUserId(),bLiveParams.getSig());
        // Taken before enterRoom so joinConsume spans the whole join; a start of 1000 and an end
        // of 1350 give 350 ms.
        final long startTime = System.currentTimeMillis();
        BRTC.sharedInstance(context).setListener(new BRTCListener() {
            @Override
            public void onEnterRoom(long result) {
                final long endTime = System.currentTimeMillis();
                BLiveLogger.d("onEnterRoom");
                // onSwitchRole is sent before onEnterRoom, so the listener learns the new role
                // before the room entry.
                isJoinWebRTCRoom = true;
                if (bLiveListener!=null){
                    bLiveListener.onSwitchRole(user.getRoleType());
                }
                if (bLiveListener!=null){
                    bLiveListener.onEnterRoom(result);
                }
                JsonObject options = new JsonObject();
                options.addProperty("joinConsume", endTime - startTime);
                reportManager.reportRetrofit("sdkAction","enterRtcRoom",startTime, BLiveActions.SUCCESS, startTime, endTime, "", 200, options, BLiveActions.BLIVE_LOG_LEVEL_INFO);
            }

            @Override
            public void onExitRoom(int reason) {
                BLiveLogger.d("onExitRoom");
                // A BRTC exit reaches the listener twice, first as an RTC-connection-lost error
                // and then as onExitRoom with BRTC's reason.
                isJoinWebRTCRoom = false;
                BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_RTC_ROOM_LOSS_CONNECTION);
                onBLiveError(error);
                if (bLiveListener!=null){
                    bLiveListener.onExitRoom(reason);
                }
            }

            // This and the following callbacks pass their arguments through unchanged when a
            // listener is set.
            @Override
            public void onRemoteUserEnterRoom(String userId) {
                if (bLiveListener!=null){
                    bLiveListener.onRemoteUserEnterRoom(userId);
                }
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                if (bLiveListener!=null){
                    bLiveListener.onRemoteUserLeaveRoom(userId, reason);
                }
            }

            @Override
            public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
                if (bLiveListener!=null){
                    bLiveListener.onFirstVideoFrame(userId, streamType, width, height);
                }
            }

            @Override
            public void onSendFirstLocalVideoFrame(int streamType) {
                if (bLiveListener!=null){
                    bLiveListener.onSendFirstLocalVideoFrame(streamType);
                }
            }

            @Override
            public void onSendFirstLocalAudioFrame() {
                if (bLiveListener!=null){
                    bLiveListener.onSendFirstLocalAudioFrame();
                }
            }

            @Override
            public void onFirstAudioFrame(String userId) {
                if (bLiveListener!=null){
                    bLiveListener.onFirstAudioFrame(userId);
                }
            }

            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                if (bLiveListener!=null){
                    bLiveListener.onUserAudioAvailable(userId, available);
                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                if (bLiveListener!=null){
                    bLiveListener.onUserVideoAvailable(userId, available);
                }
            }

            @Override
            public void onUserSubStreamAvailable(String userId, boolean available) {
                if (bLiveListener!=null){
                    bLiveListener.onUserSubStreamAvailable(userId, available);
                }
            }

            @Override
            public void onLocalVideoFallback(boolean isFallback) {
                if (bLiveListener!=null){
                    bLiveListener.onLocalVideoFallback(isFallback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
                // The failure report is sent only when a listener is set, with BRTC's own code and
                // message.
                if (bLiveListener!=null){
                    long endTime = System.currentTimeMillis();
                    reportManager.reportRetrofit("sdkAction","exitRtcRoom", endTime, BLiveActions.FAIL, endTime, endTime, errorMsg, errorCode, null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                    bLiveListener.onError(errorCode, errorMsg, extraInfo);
                }
            }

            @Override
            public void onConnectionLost() {
                // The listener is told before the report is sent, the reverse of onError's order.
                if (bLiveListener!=null){
                    long endTime = System.currentTimeMillis();
                    bLiveListener.onConnectionLost();
                    reportManager.reportRetrofit("sdkAction","exitRtcRoom", endTime, BLiveActions.FAIL, endTime, endTime, "rtc loss connection",BLiveError.CODE_ERROR_RTC_ROOM_LOSS_CONNECTION, null, BLiveActions.BLIVE_LOG_LEVEL_INFO);

                }
            }

            @Override
            public void onTryToReconnect() {
                if (bLiveListener!=null){
                    bLiveListener.onTryToReconnect();
                }
            }

            @Override
            public void onConnectionRecovery() {
                if (bLiveListener!=null){
                    bLiveListener.onConnectionRecovery();
                }
            }

            @Override
            public void onStatistics(BRTCStatistics statistics) {
                if (bLiveListener!=null){
                    bLiveListener.onStatistics(statistics);
                }
            }

            @Override
            public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
                if (bLiveListener!=null){
                    bLiveListener.onUserVoiceVolume(userVolumes, totalVolume);
                }

            }

            @Override
            public void onScreenCaptureStarted() {
                if (bLiveListener!=null){
                    bLiveListener.onScreenCaptureStarted();
                }
            }

            @Override
            public void onScreenCapturePaused() {
                if (bLiveListener!=null){
                    bLiveListener.onScreenCapturePaused();
                }
            }

            @Override
            public void onScreenCaptureResumed() {
                if (bLiveListener!=null){
                    bLiveListener.onScreenCaptureResumed();
                }
            }

            @Override
            public void onScreenCaptureStoped(int reason) {
                if (bLiveListener!=null){
                    bLiveListener.onScreenCaptureStoped(reason);
                }
            }

            @Override
            public void onRecvSEIMsg(String userId, byte[] message) {
                if (bLiveListener!=null){
                    bLiveListener.onRecvSEIMsg(userId, message);
                }
            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                if (bLiveListener!=null){
                    bLiveListener.onRecvCustomCmdMsg(userId, cmdID, seq, message);
                }
            }

            @Override
            public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
                if (bLiveListener!=null){
                    bLiveListener.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
                }
            }

            @Override
            public void onSwitchRole(int errCode, String errMsg) {
                if (bLiveListener!=null){
                    bLiveListener.onSwitchRole(errCode, errMsg);
                }
            }

            @Override
            public void onAudioRouteChange(BRTCDef.BRTCAudioRoute route) {
                if (bLiveListener!=null){
                    bLiveListener.onAudioRouteChange(route);
                }
            }

            @Override
            public void onCameraDidReady() {
                if (bLiveListener!=null){
                    bLiveListener.onCameraDidReady();
                }

            }

            @Override
            public void onMicDidReady() {
                if (bLiveListener!=null){
                    bLiveListener.onMicDidReady();
                }

            }

            @Override
            public void onAudioRecordSilencedNotify(boolean isSilenced) {
                if (bLiveListener!=null){
                    bLiveListener.onAudioRecordSilencedNotify(isSilenced);
                }
            }
        });
        // Joining is asynchronous; the outcome arrives through onEnterRoom or onError.
        BRTC.sharedInstance(context).enterRoom(params);
    }

    /**
     * Lazily creates the RoomServer; the constructor calls this first, so one instance exists for
     * the whole life of the context.
     */
    @Override
    public RoomServer getRoomServer() {
        if (bRoomServer == null) {
            bRoomServer = new RoomServer();
        }

        return bRoomServer;
    }

    @Override
    public ApiService getWebServer() {
        return RetrofitManager.getApiService();
    }

    /**
     * Builds the join queue: network check, token, room server login, and for an anchor also the
     * BRTC room. The room server task reads the token and agentsList that the token task fills, so
     * the order matters. bLiveParams must be set first because its role decides whether the BRTC
     * task is added; other roles join BRTC later through a role switch. The queue is kept so
     * destroy can stop it.
     */
    @Override
    public SDKTaskQueue createRoomTaskQueue( SDKTaskQueue.BTaskQueueListener listener) {
        initiateTaskQueue = new SDKTaskQueue(listener);
        initiateTaskQueue.addTaskItem(new TaskItemNetCheck(null));
        initiateTaskQueue.addTaskItem(new TaskItemRoomTokenEnter(null));
        initiateTaskQueue.addTaskItem(new TaskItemRoomServer(null));
        if (bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAnchor) {
            initiateTaskQueue.addTaskItem(new TaskItemBRTCRoomServer(null));
        }


        return initiateTaskQueue;
    }

    /**
     * Sends an SDK error to the listener with no extra bundle; does nothing without a listener.
     */
    private void onBLiveError(BLiveError error) {
        if (bLiveListener != null) {
            bLiveListener.onError(error.getCode(), error.getMessage(), null);
        }
    }

    @Override
    public void setBLiveListener(BLiveListener listener) {
        bLiveListener = listener;
    }

    /**
     * The object is stored as given, not copied; role switches write the new type into it with
     * setType, so a caller holding it sees the change.
     */
    @Override
    public void setLiveParams(@NotNull BLiveDef.BLiveParams params) {
        bLiveParams = params;
    }

    @Override
    public BLiveDef.BLiveParams getLiveParams() {
        return bLiveParams;
    }

    /**
     * The queue is stopped only once it has left the Initial state; then Retrofit, the constructor
     * subscriptions, the room server connection and the RTMP engine are released and the mix cache
     * emptied. A disposed CompositeDisposable disposes anything added later, so the constructor's
     * handlers can't be restored on this instance.
     */
    @Override
    public void destroy() {
        if (initiateTaskQueue != null && initiateTaskQueue.getState() != SDKTaskQueue.TaskQueueState.Initial) {
            initiateTaskQueue.stop();
        }
        initiateTaskQueue = null;
        RetrofitManager.destroy();
        disposables.dispose();

        if (bRoomServer != null) {
            bRoomServer.disconnect();
        }
        if (rtmpEngine != null){
            rtmpEngine.dispose();
        }
        streamMap.clear();

    }

    @Override
    public void startMixTranscode(@NotNull BLiveDef.MixStreamParams mixLayoutBean) {
        // The room key is roomId@appId, the same form the room server login uses.
        getRoomServer().startMixTranscode(mixLayoutBean, bLiveParams.getAppId(), bLiveParams.getRoomId() + "@" + bLiveParams.getAppId());
    }

    @Override
    public void stopMixTranscode(String taskId) {
        getRoomServer().stopMixTranscode(taskId);
    }

    /**
     * Plays a mix stream through the RTMP engine. Without a url, the cached bean for mixStreamId
     * must exist and have a non-empty stream list, else a mix-stream error goes to the listener
     * and nothing plays.
     */
    private void playMixStream(BLiveView videoView, String mixStreamId, String url, boolean needVideo, boolean needAudio , int streamVersion) {
        String streamAddress = "";
        MixSteamAddressBean mixSteamAddressBean = streamMap.get(mixStreamId);
        if (TextUtils.isEmpty(url) && (mixSteamAddressBean == null || mixSteamAddressBean.getStreamList() == null || mixSteamAddressBean.getStreamList().isEmpty())) {
            onBLiveError(BLiveError.getNewError(BLiveError.CODE_ERROR_MIX_STREAM_ERROR, "合流地址出错"));
            return;
        } else if (!TextUtils.isEmpty(url)) {
            // an explicit url takes precedence over the mix stream address list
            streamAddress = url;
        } else {
            // streamVersion is stored as the bean's index and read back, then reduced modulo the
            // stream list size; the same value picks both the resolution entry and the CDN entry
            // inside it. For example, index 4 with 3 streams gives 1, so the RTMP URL comes from
            // CDN entry 1 of resolution entry 1.
            mixSteamAddressBean.setIndex(streamVersion);
            int streamIndex =mixSteamAddressBean.getIndex() % mixSteamAddressBean.getStreamList().size();
            StreamResolution streamResolution = mixSteamAddressBean.getStreamResolutionList().get(streamIndex);
            StreamCDNInfo info = streamResolution.getCdnList().get(streamIndex);
            streamAddress = info.getRtmpUrl();

        }

        if (rtmpEngine == null) {
            rtmpEngine = BLiveRtmpEngine.getInstance(context);
        }

        // The trailing 0 matches the 0 that stopMixStream passes to playAVClose.
        rtmpEngine.playAV(mixStreamId, streamAddress, needAudio,needVideo, videoView,0);
    }

    /**
     * The public entry always plays with stream version 0.
     */
    @Override
    public void playMixStream(BLiveView videoView, String mixStreamId, String url, boolean needAudio, boolean needVideo) {
        this.playMixStream(videoView,mixStreamId,url, needVideo, needAudio, 0);
    }

    @Override
    public void stopMixStream(String mixStreamId, String url) {
        // Only mixStreamId is used to close playback; url is not read. Nothing happens when no
        // engine exists yet.
        if (rtmpEngine != null) {
            rtmpEngine.playAVClose(mixStreamId,0);
        }
    }

    @Override
    public boolean isJoinWebRTCRoom() {
        return isJoinWebRTCRoom;
    }

    /**
     * Task item that trades the signature for a token and service settings. On success it fills
     * token, publicIP and agentsList and sets up reporting in both the RTMP engine and
     * ReportManager; every failure path both sets the task error and notifies the listener.
     */
    public class TaskItemRoomTokenEnter extends SDKTaskQueue.TaskItem<Boolean> {
        private Disposable subscriptionOfRequest;

        TaskItemRoomTokenEnter( SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            Map<String, String> params = new HashMap<>();
            params.put(ROOM_ID, bLiveParams.getRoomId());
            params.put(USER_ID, bLiveParams.getUserId());
            params.put(SIG, bLiveParams.getSig());

            // The body is a JSON object of room_id, user_id and sig.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(params));
            // The request runs on the io scheduler and its result is handled on the main thread;
            // the disposable is kept so onCancel can drop it.
            subscriptionOfRequest = getWebServer().getTokenBySign(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                if (res.isSuccess()) {
                    JsonObject jsonObject = res.getData();
                    // bt and services are both required; either missing counts as a JSON parse
                    // failure, as does a services object without agents.
                    if (jsonObject != null && jsonObject.has(TOKEN_ENV) && jsonObject.has(SERVICES)) {
                        token = jsonObject.get(TOKEN_ENV).getAsString();
                        JsonObject services = jsonObject.getAsJsonObject(SERVICES);
                        if (services.has(AGENTS)) {
                            // Defaults to REPORT_URL unless services supplies a collection entry.
                            String url = REPORT_URL;
                            String publicIpServiceUrl = "";

                            if (services.has(PLAYER_REPORT)){
                                url = services.get(PLAYER_REPORT).getAsString();
                            }

                            // publicIpServiceUrl is taken when all three IP keys exist, but
                            // publicIP only when ip_accurate is true; otherwise publicIP keeps its
                            // earlier value.
                            if (services.has(PUBLIC_IP_URL) && services.has(PUBLIC_IP_ACCURATE) && services.has(PUBLIC_IP)) {
                                publicIpServiceUrl = services.get(PUBLIC_IP_URL).getAsString();
                                Boolean isAccurate = services.get(PUBLIC_IP_ACCURATE).getAsBoolean();
                                if (isAccurate) {
                                    publicIP = services.get(PUBLIC_IP).getAsString();
                                }
                            }

                            // The RTMP engine gets the user number from the params' extra, the
                            // collection URL, and the IP service URL and IP, either of which may
                            // be empty.
                            BLiveRtmpEngine.getInstance(context).setReportParams(
                                    bLiveParams.getAppId(),
                                    bLiveParams.getRoomId(),
                                    bLiveParams.getUserId(),
                                    bLiveParams.getExtra().getUserNumber(),
                                    url,
                                    publicIpServiceUrl,
                                    publicIP
                            );

                            // A count of zero or less is ignored and the engine keeps its own
                            // setting.
                            if (services.has(DECODE_THREAD_COUNT)){
                                int decodeThreadCount = services.get(DECODE_THREAD_COUNT).getAsInt();
                                if (decodeThreadCount > 0){
                                    BLiveRtmpEngine.getInstance(context).setDecodeThreadCount(decodeThreadCount);
                                }
                            }

                            // Debug level unless services.report.blive_log_level overrides it.
                            int reportLevel = BLiveActions.BLIVE_LOG_LEVEL_DEBUG;
                            String reportUrl = url.substring(0, url.indexOf("/", "https://".length()));

                            if (services.has(REPORT)) {
                                JsonObject reportObject = services.get(REPORT).getAsJsonObject();
                                if (reportObject.has(BLIVE_LOG_LEVEL)) {
                                    reportLevel = reportObject.get(BLIVE_LOG_LEVEL).getAsInt();
                                }
                            }
                            BLiveLogger.d("bLiveReport","url: "+reportUrl+" level: "+reportLevel);

                            // ReportManager gets the role value and the base URL cut above.
                            reportManager.initReport(
                                    bLiveParams.getRoomId(),
                                    bLiveParams.getAppId(),
                                    bLiveParams.getUserId(),
                                    bLiveParams.getExtra().getUserNumber(),
                                    bLiveParams.getType().getType(),
                                    reportUrl,reportLevel,
                                    context
                            );

                            // Agents are parsed last, after reporting is set up, and only then is
                            // the task marked done.
                            JsonArray jsonArray = services.get(AGENTS).getAsJsonArray();
                            agentsList = gson.fromJson(jsonArray.toString(), new TypeToken<List<Agent>>() {
                            }.getType());
                            setResult(true);
                        } else {
                            BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_JSON_PARSE_FAIL);
                            setError(error);
                            onBLiveError(error);
                        }
                    } else {
                        BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_JSON_PARSE_FAIL);
                        setError(error);
                        onBLiveError(error);
                    }

                } else {
                    // A non-success status ends the task with a status error.
                    BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_STATUS_ERROR);
                    setError(error);
                    onBLiveError(error);
                }
            }, throwable -> {
                // Network and parse exceptions become the task error and also reach the listener.
                setError(BLiveError.getNewError(throwable));
                onBLiveError(BLiveError.getNewError(throwable));
            });
        }

        /**
         * Disposing the pending request means its handler never runs.
         */
        @Override
        public void onCancel() {
            if (subscriptionOfRequest != null) {
                subscriptionOfRequest.dispose();
            }
        }

        @Override
        public String getTaskName() {
            return "TaskItemRoomTokenEnter";
        }
    }

    /**
     * Task item that logs into the room server. It resets any earlier connection, installs the
     * failure handler, takes the first agent as address with all agents as backups, connects, then
     * waits on the login subject for the result.
     */
    public class TaskItemRoomServer extends SDKTaskQueue.TaskItem<Boolean> {
        private Disposable subscription;

        TaskItemRoomServer( SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            final RoomServer roomServer = getRoomServer();

            // An open connection is closed before reset so each run starts from a fresh socket.
            if (roomServer.getWSConnectionState() == BJNetworkClientState.Connected) {
                roomServer.disconnect();
            }
            roomServer.reset();


            if (subscriptionOfRoomServerFailure != null) {
                subscriptionOfRoomServerFailure.dispose();
            }
            // The failure handler outlives the task: an IOException maps to a lost-connection
            // error, other throwables keep their own. The listener is called directly only when
            // getQueue() returns null; in every case the task error is set and an exitRoom failure
            // with reason SocketClose is reported.
            subscriptionOfRoomServerFailure = getRoomServer().getSubjectOfFailure().observeOn(AndroidSchedulers.mainThread()).subscribe(throwable -> {
                BLiveError rsException = BLiveError.getNewError(throwable);
                if (throwable instanceof IOException) {
                    rsException = new BLiveError(BLiveError.CODE_ERROR_ROOM_SERVER_LOSE_CONNECTION, "rs服务已断开，请确认网络连接，并尝试重连");
                }
                if (getQueue() == null) {
                    bLiveListener.onError(rsException.getCode(), rsException.getMessage(), null);
                }
                setError(rsException);
                JsonObject option = new JsonObject();
                long now = System.currentTimeMillis();
                option.addProperty("reason", BLiveDef.BLiveExitReason.SocketClose.name());
                reportManager.reportRetrofit("sdkAction","exitRoom", now, BLiveActions.FAIL, now, now, "rs服务已断开，请确认网络连接，并尝试重连", BLiveError.CODE_ERROR_ROOM_SERVER_LOSE_CONNECTION,option, BLiveActions.BLIVE_LOG_LEVEL_INFO);
            });


            // Without agents there is no address to connect to; the task fails with invalid
            // params, which also goes to the listener and the report.
            if (agentsList.isEmpty()) {
                bLiveListener.onError(BLiveError.CODE_ERROR_INVALID_PARAMS, "", null);
                long startTime = System.currentTimeMillis();
                reportManager.reportRetrofit("sdkAction", "enterRoom", startTime, BLiveActions.FAIL, startTime, startTime, "agentsList empty", BLiveError.CODE_ERROR_INVALID_PARAMS, null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                setError(BLiveError.getNewError(BLiveError.CODE_ERROR_INVALID_PARAMS));
                return;
            }

            Agent agent = agentsList.get(0);

            // A null first entry is handled like an empty list.
            if (agent == null) {
                bLiveListener.onError(BLiveError.CODE_ERROR_INVALID_PARAMS, "", null);
                long startTime = System.currentTimeMillis();
                reportManager.reportRetrofit("sdkAction", "enterRoom", startTime, BLiveActions.FAIL, startTime, startTime, "agentUrl empty", BLiveError.CODE_ERROR_INVALID_PARAMS, null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                setError(BLiveError.getNewError(BLiveError.CODE_ERROR_INVALID_PARAMS));
                return;
            }


            String agentUrl = agent.getUrl();
            roomServer.setAddress(agentUrl);
            roomServer.setBackupIpAddrs(agentsList);

            // If connect throws, the socket is closed and the task fails with host unknown; this
            // path reports the failure but does not call the listener directly.
            try {
                roomServer.connect();
            } catch (Exception e) {

                BLiveLogger.d(e.getMessage());
                roomServer.disconnect();
                setError(BLiveError.getNewError(BLiveError.CODE_ERROR_HOST_UNKNOW));
                e.printStackTrace();
                long startTime = System.currentTimeMillis();
                reportManager.reportRetrofit("sdkAction", "enterRoom", startTime, BLiveActions.FAIL, startTime, startTime, "host unknown", BLiveError.CODE_ERROR_HOST_UNKNOW, null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                return;
            }

            // Subscribing before login is sent keeps the reply from being missed; false fails the
            // task and notifies the listener.
            subscription = roomServer.getSubjectOfLogin().observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
                if (aBoolean) {
                    setResult(true);
                } else {
                    BLiveError rsError = BLiveError.getNewError(BLiveError.CODE_ERROR_ROOM_SERVER_FAILED, "roomserver登录失败");
                    setError(rsError);
                    onBLiveError(rsError);
                    long startTime = System.currentTimeMillis();
                    reportManager.reportRetrofit("sdkAction", "enterRoom", startTime, BLiveActions.FAIL, startTime, startTime, "roomserver登录失败", BLiveError.CODE_ERROR_ROOM_SERVER_FAILED, null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                }

            });

            // Uses the same roomId@appId key as startMixTranscode, plus the token from the token
            // task and the role value.
            LoginReq loginReq = new LoginReq(bLiveParams.getRoomId() + "@" + bLiveParams.getAppId(), bLiveParams.getUserId(), bLiveParams.getType().getType(), token, bLiveParams.getExtra());
            roomServer.login(loginReq);

            JsonObject option = new JsonObject();
            option.addProperty("roleType", bLiveParams.getType().getType());
            // A temporary WebView supplies the default user agent for the report and is destroyed
            // at once.
            WebView view = new WebView(context);
            String userAgent = view.getSettings().getUserAgentString();
            view.destroy();
            option.addProperty("ua", userAgent);
            option.addProperty("ip", publicIP);
            long now = System.currentTimeMillis();
            // Sent right after login is requested, before the login result arrives.
            reportManager.reportRetrofit("action","enterRoom", now, BLiveActions.SUCCESS, now, now, "", 200, option, BLiveActions.BLIVE_LOG_LEVEL_INFO);
        }

        @Override
        public void onCancel() {
            // Cancels the base task and the login subscription; the failure subscription stays
            // until the next run replaces it.
            super.onCancel();

            if (subscription != null) {
                subscription.dispose();
            }
        }

        @Override
        public String getTaskName() {
            return "TaskItemRoomServer";
        }
    }

    /**
     * Task item that waits for connectivity. Each emission is checked: disconnected or unknown
     * fails the task with a network error naming the network type, connected completes it, and
     * other states wait for the next emission. The subscription runs until onCancel.
     */
    public class TaskItemNetCheck extends SDKTaskQueue.TaskItem<Boolean> {

        private Disposable connectivitySubscription;

        TaskItemNetCheck( SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            connectivitySubscription = ReactiveNetwork.observeNetworkConnectivity(context).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(connectivity -> {
                if (connectivity.state() == NetworkInfo.State.DISCONNECTED || connectivity.state() == NetworkInfo.State.UNKNOWN) {
                    setError(BLiveError.getNewError(BLiveError.CODE_ERROR_NETWORK_FAILURE, context.getString(R.string.blive_live_network_failure, connectivity.typeName())));
                } else if (connectivity.state() == NetworkInfo.State.CONNECTED) {
                    setResult(true);
                }
            });
        }

        @Override
        public void onCancel() {
            if (connectivitySubscription != null) {
                connectivitySubscription.dispose();
            }
        }

        @Override
        public String getTaskName() {
            return "TaskItemNetCheck";
        }
    }

    /**
     * Task item that enters BRTC for an anchor at join time. Like loginBRTCRoom it forwards BRTC
     * events to the listener, but it also ties the outcome to the task: entry sets the result,
     * while exit, error and lost connection set a task error.
     */
    public class TaskItemBRTCRoomServer extends SDKTaskQueue.TaskItem<Boolean> {
        TaskItemBRTCRoomServer(SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            BRTCDef.BRTCParams params = new BRTCDef.BRTCParams(bLiveParams.getAppId(), bLiveParams.getRoomId(), bLiveParams.getUserId(), bLiveParams.getSig());
            final long startTime = System.currentTimeMillis();
            BRTC.sharedInstance(context).setListener(new BRTCListener() {
                @Override
                public void onEnterRoom(long result) {
                    final long endTime = System.currentTimeMillis();
                    BLiveLogger.d("onEnterRoom");
                    // Marks the room joined and completes the task, then notifies and reports the
                    // join time as loginBRTCRoom does.
                    isJoinWebRTCRoom = true;
                    setResult(true);
                    if (bLiveListener!=null){
                        bLiveListener.onEnterRoom(result);
                    }
                    JsonObject options = new JsonObject();
                    options.addProperty("joinConsume", endTime - startTime);
                    reportManager.reportRetrofit("sdkAction","enterRtcRoom", startTime, BLiveActions.SUCCESS, startTime, endTime, "", 200, options, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                }

                @Override
                public void onExitRoom(int reason) {
                    BLiveLogger.d("onExitRoom");
                    // An exit fails the task and sends the connection-lost error to the listener
                    // before onExitRoom.
                    isJoinWebRTCRoom = false;
                    BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_RTC_ROOM_LOSS_CONNECTION);
                    setError(error);
                    onBLiveError(error);
                    if (bLiveListener!=null){
                        bLiveListener.onExitRoom(reason);
                    }
                }

                // This and the following callbacks pass their arguments through unchanged when a
                // listener is set.
                @Override
                public void onRemoteUserEnterRoom(String userId) {
                    if (bLiveListener!=null){
                        bLiveListener.onRemoteUserEnterRoom(userId);
                    }
                }

                @Override
                public void onRemoteUserLeaveRoom(String userId, int reason) {
                    if (bLiveListener!=null){
                        bLiveListener.onRemoteUserLeaveRoom(userId, reason);
                    }
                }

                @Override
                public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
                    if (bLiveListener!=null){
                        bLiveListener.onFirstVideoFrame(userId, streamType, width, height);
                    }
                }

                @Override
                public void onSendFirstLocalVideoFrame(int streamType) {
                    if (bLiveListener!=null){
                        bLiveListener.onSendFirstLocalVideoFrame(streamType);
                    }
                }

                @Override
                public void onSendFirstLocalAudioFrame() {
                    if (bLiveListener!=null){
                        bLiveListener.onSendFirstLocalAudioFrame();
                    }
                }

                @Override
                public void onFirstAudioFrame(String userId) {
                    if (bLiveListener!=null){
                        bLiveListener.onFirstAudioFrame(userId);
                    }
                }

                @Override
                public void onUserAudioAvailable(String userId, boolean available) {
                    if (bLiveListener!=null){
                        bLiveListener.onUserAudioAvailable(userId, available);
                    }
                }

                @Override
                public void onUserVideoAvailable(String userId, boolean available) {
                    if (bLiveListener!=null){
                        bLiveListener.onUserVideoAvailable(userId, available);
                    }
                }

                @Override
                public void onUserSubStreamAvailable(String userId, boolean available) {
                    if (bLiveListener!=null){
                        bLiveListener.onUserSubStreamAvailable(userId, available);
                    }
                }

                @Override
                public void onLocalVideoFallback(boolean isFallback) {
                    if (bLiveListener!=null){
                        bLiveListener.onLocalVideoFallback(isFallback);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
                    // The task error uses the RTC room failure code while the listener gets BRTC's
                    // own code and message; the report is sent even without a listener.
                    BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_RTC_ROOM_FAIL);
                    setError(error);
                    if (bLiveListener!=null){
                        bLiveListener.onError(errorCode, errorMsg, extraInfo);
                    }

                    long endTime = System.currentTimeMillis();
                    reportManager.reportRetrofit("sdkAction","exitRtcRoom", endTime, BLiveActions.FAIL, endTime, endTime, errorMsg, errorCode,null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                }

                @Override
                public void onConnectionLost() {
                    // Fails the task with the RTC connection-lost code; the report is sent whether
                    // or not a listener is set.
                    BLiveError error = BLiveError.getNewError(BLiveError.CODE_ERROR_RTC_ROOM_LOSS_CONNECTION);
                    setError(error);
                    if (bLiveListener!=null){
                        bLiveListener.onConnectionLost();
                    }
                    long endTime = System.currentTimeMillis();
                    reportManager.reportRetrofit("sdkAction","exitRtcRoom", endTime, BLiveActions.FAIL, endTime, endTime, "rtc loss connection",BLiveError.CODE_ERROR_RTC_ROOM_LOSS_CONNECTION,null, BLiveActions.BLIVE_LOG_LEVEL_INFO);
                }

                @Override
                public void onTryToReconnect() {
                    if (bLiveListener!=null){
                        bLiveListener.onTryToReconnect();
                    }
                }

                @Override
                public void onConnectionRecovery() {
                    if (bLiveListener!=null){
                        bLiveListener.onConnectionRecovery();
                    }
                }

                @Override
                public void onStatistics(BRTCStatistics statistics) {
                    if (bLiveListener!=null){
                        bLiveListener.onStatistics(statistics);
                    }
                }

                @Override
                public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
                    if (bLiveListener!=null){
                        bLiveListener.onUserVoiceVolume(userVolumes, totalVolume);
                    }
                }

                @Override
                public void onScreenCaptureStarted() {
                    if (bLiveListener!=null){
                        bLiveListener.onScreenCaptureStarted();
                    }

                }

                @Override
                public void onScreenCapturePaused() {
                    if (bLiveListener!=null){
                        bLiveListener.onScreenCapturePaused();
                    }
                }

                @Override
                public void onScreenCaptureResumed() {
                    if (bLiveListener!=null){
                        bLiveListener.onScreenCaptureResumed();
                    }
                }

                @Override
                public void onScreenCaptureStoped(int reason) {
                    if (bLiveListener!=null){
                        bLiveListener.onScreenCaptureStoped(reason);
                    }
                }

                @Override
                public void onRecvSEIMsg(String userId, byte[] message) {
                    if (bLiveListener!=null){
                        bLiveListener.onRecvSEIMsg(userId, message);
                    }
                }

                @Override
                public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                    if (bLiveListener!=null){
                        bLiveListener.onRecvCustomCmdMsg(userId, cmdID, seq, message);
                    }
                }

                @Override
                public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
                    if (bLiveListener!=null){
                        bLiveListener.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
                    }
                }

                @Override
                public void onSwitchRole(int errCode, String errMsg) {
                    if (bLiveListener!=null){
                        bLiveListener.onSwitchRole(errCode, errMsg);
                    }
                }

                @Override
                public void onAudioRouteChange(BRTCDef.BRTCAudioRoute route) {
                    if (bLiveListener!=null){
                        bLiveListener.onAudioRouteChange(route);
                    }
                }

                @Override
                public void onCameraDidReady() {
                    if (bLiveListener!=null){
                        bLiveListener.onCameraDidReady();
                    }
                }

                @Override
                public void onMicDidReady() {
                    if (bLiveListener!=null){
                        bLiveListener.onMicDidReady();
                    }
                }

                @Override
                public void onAudioRecordSilencedNotify(boolean isSilenced) {
                    if (bLiveListener!=null){
                        bLiveListener.onAudioRecordSilencedNotify(isSilenced);
                    }
                }
            });
            // The task stays pending until one of the callbacks above sets a result or an error.
            BRTC.sharedInstance(context).enterRoom(params);
        }

        /**
         * Nothing is released on cancel; the BRTC listener stays installed.
         */
        @Override
        public void onCancel() {

        }

        @Override
        public String getTaskName() {
            return "TaskItemBRTCRoomServer";
        }
    }
}
