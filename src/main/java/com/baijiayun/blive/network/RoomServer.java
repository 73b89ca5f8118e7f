/*
 * Runs a JSON-RPC style session with a room signalling server over the WebSocket that WSServer
 * manages. It logs in, sends heartbeat, mixed-stream and role requests, and turns incoming frames
 * into RxJava subject emissions and report calls. Requests other than login are held in
 * waitingList until the login subject holds true, then sent with fresh ids. Each sent request is
 * recorded in workingQueue, and responses carrying an id are matched against it in send order,
 * with early arrivals parked in cacheQueue. Frames without an id are dispatched by their own
 * method field, and on failure the client moves to the next backup address and reconnects.
 */
package com.baijiayun.blive.network;

import android.text.TextUtils;
import android.util.Log;

import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiahulian.common.networkv2_ws.common.IBJNetworkClient;
import com.baijiayun.blive.bean.Agent;
import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.bean.LoginReq;
import com.baijiayun.blive.bean.LoginRes;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.RpcReqModel;
import com.baijiayun.blive.bean.RpcResModel;
import com.baijiayun.blive.bean.User;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.blive.utils.BLiveLogger;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RoomServer extends WSServer {

    private static final String TAG = "BRoomServer";
    //req
    private static final String LOGIN_REQ = "loginReq";
    private static final String HEART_BEAT = "heartbeat";

    //handle
    private static final String PARAMS = "params";
    private static final String RESULT = "result";
    private static final String TIMESTAMP = "timestamp";
    private static final String METHOD = "method";
    private static final String ID = "id";
    private static final String JSON_RPC = "jsonrpc";


    private static final String START_MIX_TRANSCODE = "startMixTranscode";
    private static final String STOP_MIX_TRANSCODE = "stopMixTranscode";

    //res
    private static final String STREAM_ADDED = "streamAdded";
    private static final String STREAM_REMOVED = "streamRemoved";
    private static final String STREAM_UPDATE = "streamUpdate";
    private static final String CONFLICT_LOGIN = "conflictLogin";
    private static final String SWITCH_ROLE = "switchRole";
    private static final String RELEASE_ROOM = "releaseRoom";
    private static final String KICK_OUT = "kickOutUser";
    private static final String MIX_NOTIFICATION = "mixedNotification";
    private static final String USER_UPDATE = "userUpdate";
    private static final String PULL_STREAM_AGAIN = "pullStreamAgain";
    /**
     * Seconds between heartbeat requests; Flowable.interval uses it as both the initial delay and
     * the period.
     */
    private static final int HEART_PERIOD = 10;
    /**
     * Holds the latest login outcome. sendMessage reads its current value to decide whether to
     * send or queue. disconnect() sets it to null, so the next getter call creates a fresh subject
     * with no value and requests queue again until the next login succeeds.
     */
    private BehaviorSubject<Boolean> subjectOfLogin;
    private PublishSubject<Throwable> subjectOfFailure;
    private Disposable disposableOfHeartbeat;
    //RPC
    private volatile long rpcId = 0;
    /**
     * Requests that have been sent and are still awaiting a response, in send order. Only a
     * response whose id equals the head is handled directly by judge.
     */
    private final ConcurrentLinkedQueue<Task> workingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Responses that arrived before the response for the head of workingQueue, keyed by id, kept
     * until their turn comes or disconnect() clears them.
     */
    private final HashMap<Long, Task> cacheQueue = new HashMap<>();
    /**
     * Requests made while login was not confirmed. The ids they hold are replaced when
     * checkWaitingList sends them.
     */
    private final List<Task> waitingList = new ArrayList<>();

    /**
     * Behavior subjects replay the most recent stream address to late subscribers, unlike the
     * publish subjects below.
     */
    private BehaviorSubject<MixSteamAddressBean> subjectOfMixAddressAdd;
    private BehaviorSubject<MixSteamAddressBean> subjectOfMixAddressUpdate;
    private BehaviorSubject<MixSteamAddressBean> subjectOfMixAddressRemove;
    private PublishSubject<Boolean> subjectOfConflictLogin;
    private PublishSubject<User> subjectOfSwitchRole;
    private PublishSubject<String> subjectOfStartMixTranscode;
    private PublishSubject<String> subjectOfStopMixTranscode;
    private PublishSubject<String> subjectOfReleaseRoom;
    private PublishSubject<String> subjectOfKickOut;
    private PublishSubject<Boolean> subjectOfPullStreamAgain;

    private ReportManager reportManager = ReportManager.getInstance();

    /**
     * Only the mixed-address, conflict, kick-out, release and pull-again subjects are created
     * here. The others are created on first use by their getters, which is why handleMessage emits
     * to those through the getters.
     */
    public RoomServer() {
        super();
        setClientName(RoomServer.class.getSimpleName());
        subjectOfMixAddressAdd = BehaviorSubject.create();
        subjectOfMixAddressUpdate = BehaviorSubject.create();
        subjectOfMixAddressRemove = BehaviorSubject.create();
        subjectOfConflictLogin = PublishSubject.create();
        subjectOfKickOut = PublishSubject.create();
        subjectOfReleaseRoom = PublishSubject.create();
        subjectOfPullStreamAgain = PublishSubject.create();
    }


    /**
     * Logs each outgoing frame after handing it to the client.
     */
    @Override
    protected void sendMessage(String request) {
        super.sendMessage(request);
        BLiveLogger.d(TAG, "req:" + request);
    }


    /**
     * Sends one JSON-RPC request, or queues it while login is unconfirmed. The login request skips
     * the check because the check waits on its answer. Example: with rpcId at 4 and login true, a
     * heartbeat gets id 5, is appended as Task(5, "heartbeat", params) and sent as an object with
     * id 5, method heartbeat and those params.
     */
    private void sendMessage(String method, JsonObject content) {
        // 因为状态不正常，进行排队
        if (!LOGIN_REQ.equals(method) && !Boolean.TRUE.equals(getSubjectOfLogin().getValue())) {
            // The id stored here is only kept until checkWaitingList assigns a new one when the
            // task is really sent.
            waitingList.add(new Task(rpcId, method, content));
            BLiveLogger.d(TAG, "rs state error");
            return;
        }

        rpcId += 1;
        // The request is recorded before sending, so a response that comes back quickly already
        // finds it in the queue.
        workingQueue.add(new Task(rpcId, method, content));
        RpcReqModel<JsonObject> requestRpcModel = new RpcReqModel<>();
        requestRpcModel.setId(rpcId);
        requestRpcModel.setMethod(method);
        requestRpcModel.setParams(content);
        sendMessage(gson.toJson(requestRpcModel));
    }

    /**
     * A frame with no id is a server push and is dispatched by its own method field. When that
     * field is absent the method is empty and the frame falls to the default branch. A frame with
     * an id is a response whose method stays unknown until judge pairs it with its request.
     */
    @Override
    public void onMessage(IBJNetworkClient bjWebSocketClient, String textMsg) {
        super.onMessage(bjWebSocketClient, textMsg);
        BLiveLogger.d(TAG, "res:" + textMsg);
        JsonObject jsonObject = jsonParser.parse(textMsg).getAsJsonObject();
        if (!jsonObject.has(ID)) {
            String method = "";
            if (jsonObject.has(METHOD))
                method = jsonObject.get(METHOD).getAsString();
            handleMessage(new Task(0, method, jsonObject));
        } else if (jsonObject.has(ID)) {
            int taskID = jsonObject.get(ID).getAsInt();
            // The task is built without a method; divideMessageThroughQueue copies the method from
            // the matched request.
            judge(new Task(taskID, jsonObject));
        }
    }

    // handle responses in request order; out-of-order ones wait in cacheQueue
    private void judge(Task curTask) {
        if (curTask == null)
            return;
        Task headTask = workingQueue.peek();
        // With nothing outstanding, the response matches no request and is dropped.
        if (headTask == null)
            return;
        // Example: ids 7, 8 and 9 are outstanding and 8 arrives first, so it is cached. When 7
        // arrives it is handled and polled, and the head becomes 8. The cached 8 is then handled
        // and the head becomes 9, which is not cached, so the loop stops until 9 arrives.
        if (headTask.id == curTask.id) {
            divideMessageThroughQueue(curTask);
            Task tmpTask = workingQueue.peek();
            // Each pass handles the cached response for the current head.
            // divideMessageThroughQueue polls that head, so the loop advances one request per
            // pass.
            while (!cacheQueue.isEmpty() && !workingQueue.isEmpty() && tmpTask != null && cacheQueue.containsKey(tmpTask.id)) {
                long taskId = tmpTask.id;
                divideMessageThroughQueue(cacheQueue.get(taskId));
                cacheQueue.remove(taskId);
                tmpTask = workingQueue.peek();
            }
        } else {
            // A second response with the same id replaces the one already cached.
            cacheQueue.put(curTask.id, curTask);
        }
    }

    /**
     * Removes the head request and gives its method to the response so handleMessage can switch on
     * it. Callers pass only a response whose id equals that head. Exceptions from handling are
     * printed, so one bad response does not stop the drain loop in judge.
     */
    private void divideMessageThroughQueue(Task curTask) {
        Task peekTask = workingQueue.poll();
        if (peekTask != null) {
            curTask.method = peekTask.method;
        }
        try {
            handleMessage(curTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every queued request in the order queued, each under a new id and registered in
     * workingQueue, then empties the list. It calls the string overload of sendMessage directly,
     * skipping the login check.
     */
    private void checkWaitingList() {
        for (Task task : waitingList) {
            rpcId++;
            workingQueue.add(new Task(rpcId, task.method, task.content));
            RpcReqModel<JsonObject> requestRpcModel = new RpcReqModel<>();
            requestRpcModel.setId(rpcId);
            requestRpcModel.setMethod(task.method);
            requestRpcModel.setParams(task.content);
            sendMessage(gson.toJson(requestRpcModel));
        }
        waitingList.clear();
    }

    /**
     * Deserializes each known method into an RpcResModel of the expected type or reads its params,
     * emits on the matching subject, and for some cases fills reportAction and reportOptions. A
     * non-empty reportAction at the end triggers one report that uses the same timestamp for all
     * its time fields, with status 200.
     */
    private void handleMessage(Task curTask) {
        JsonObject reportOptions = new JsonObject();
        String reportAction = "";
        // Cases that set a report action lower this to debug, except start-transcode and mixed
        // notification, which keep info.
        int logLevel = BLiveActions.BLIVE_LOG_LEVEL_INFO;
        long ts = System.currentTimeMillis();

        switch (curTask.method) {
            case LOGIN_REQ://登录成功/失败回应
                RpcResModel<LoginRes> rpcResLogin = gson.fromJson(curTask.content,
                        new TypeToken<RpcResModel<LoginRes>>() {
                        }.getType());
                Log.i("login: ", curTask.content.toString());
                // The call id is stored for later reports whenever the result carries one, even if
                // the login code is not 0.
                if (rpcResLogin.getResult() != null) {
                    String callId = rpcResLogin.getResult().getCallId();
                    if (callId != null) {
                        reportManager.setCallId(callId);
                    }
                }
                // Only code 0 counts as success. Emitting true first lets sendMessage send
                // directly, and the queued requests are flushed right after.
                if (rpcResLogin.getResult() != null && rpcResLogin.getResult().getCode() == 0) {
                    BLiveLogger.d(TAG, "login success");
                    getSubjectOfLogin().onNext(true);
                    checkWaitingList();
                } else {
                    BLiveLogger.d(TAG, "login fail");
                    // A missing result also counts as failure, and queued requests stay queued.
                    getSubjectOfLogin().onNext(false);
                }
                break;
            case STREAM_ADDED:
                RpcResModel<MixSteamAddressBean> rpcResLiveBean = gson.fromJson(curTask.content,
                        new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                        }.getType());
                // A frame without a result emits nothing and reports nothing.
                if (rpcResLiveBean.getResult() != null) {
                    subjectOfMixAddressAdd.onNext(rpcResLiveBean.getResult());
                    reportOptions.addProperty("taskId", rpcResLiveBean.getResult().getTaskId());
                    reportAction = "streamAdded";
                    logLevel = BLiveActions.BLIVE_LOG_LEVEL_DEBUG;
                }
                break;
            case STREAM_UPDATE:
                RpcResModel<MixSteamAddressBean> rpcUpdateBean = gson.fromJson(curTask.content,
                        new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                        }.getType());
                if (rpcUpdateBean.getResult() != null) {
                    subjectOfMixAddressUpdate.onNext(rpcUpdateBean.getResult());
                    reportOptions.addProperty("taskId", rpcUpdateBean.getResult().getTaskId());
                    reportAction = "streamUpdate";
                    logLevel = BLiveActions.BLIVE_LOG_LEVEL_DEBUG;
                }
                break;
            case STREAM_REMOVED:
                RpcResModel<MixSteamAddressBean> rpcRemoveBean = gson.fromJson(curTask.content,
                        new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                        }.getType());
                if (rpcRemoveBean.getResult() != null) {
                    subjectOfMixAddressRemove.onNext(rpcRemoveBean.getResult());
                    reportOptions.addProperty("taskId", rpcRemoveBean.getResult().getTaskId());
                    // The reported action name is streamRemove, which differs from the method name
                    // streamRemoved.
                    reportAction = "streamRemove";
                    logLevel = BLiveActions.BLIVE_LOG_LEVEL_DEBUG;
                }
                break;
            case PULL_STREAM_AGAIN:
                Log.i(TAG, "handleMessage: pull stream again start..." + curTask.method + " " + curTask.toString());
                subjectOfPullStreamAgain.onNext(true);
                break;
            case CONFLICT_LOGIN:
                subjectOfConflictLogin.onNext(true);
                break;
            case SWITCH_ROLE:
                Log.i(TAG, "handleMessage: switch_role: " + curTask.content);
                RpcResModel<User> switchRoleRpc = gson.fromJson(curTask.content, new TypeToken<RpcResModel<User>>() {
                }.getType());
                // Only a result with code 0 reaches subscribers; other answers are dropped without
                // notice.
                if (switchRoleRpc.getResult() != null && switchRoleRpc.getResult().getCode() == 0) {
                    getSubjectOfSwitchRole().onNext(switchRoleRpc.getResult());
                }
                break;
            case USER_UPDATE:
                Log.i(TAG, "handleMessage: user_update: " + curTask.content);
                RpcResModel<User> userUpdateRpc = gson.fromJson(curTask.content, new TypeToken<RpcResModel<User>>() {
                }.getType());
                User userUpdate = userUpdateRpc.getResult();
                // A user update is only reported, never emitted, and the report needs both a user
                // id and a role type.
                if (userUpdate != null && userUpdate.getUserId() != null && userUpdate.getRoleType() != null) {
                    reportOptions.addProperty("userId", userUpdate.getUserId());
                    reportOptions.addProperty("roleType", userUpdate.getRoleType().getType());
                    reportAction = "userUpdate";
                    logLevel = BLiveActions.BLIVE_LOG_LEVEL_DEBUG;
                }
                break;
            case START_MIX_TRANSCODE:
                RpcResModel<MixSteamAddressBean> startMixRpc = gson.fromJson(curTask.content,
                        new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                        }.getType());
                if (startMixRpc.getResult() != null) {
                    // Subscribers receive just the task id of the started mix.
                    getSubjectOfStartMixTranscode().onNext(startMixRpc.getResult().getTaskId());
                    reportOptions.addProperty("taskId", startMixRpc.getResult().getTaskId());
                    reportAction = "mixedNotification";
                }
                break;
            case STOP_MIX_TRANSCODE:
                RpcResModel<MixSteamAddressBean> stopMixRpc = gson.fromJson(curTask.content,
                        new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                        }.getType());
                if (stopMixRpc.getResult() != null) {
                    getSubjectOfStopMixTranscode().onNext(stopMixRpc.getResult().getTaskId());
                }
                break;
            case KICK_OUT:
                JsonObject kickOutObject = curTask.content;
                // Unlike the stream cases, the user id is read from params rather than result.
                if (kickOutObject.has(PARAMS)) {
                    JsonObject params = kickOutObject.get(PARAMS).getAsJsonObject();
                    if (params != null && params.has("userId")) {
                        String userIdStr = params.get("userId").getAsString();
                        getSubjectOfKickOut().onNext(userIdStr);
                    }
                }
                break;
            case RELEASE_ROOM:
                JsonObject releaseContent = curTask.content;
                Log.i(RELEASE_ROOM, releaseContent.toString());
                if (releaseContent.has(PARAMS)) {
                    JsonObject releaseParams = releaseContent.get(PARAMS).getAsJsonObject();
                    if (releaseParams != null && releaseParams.has("reason")) {
                        String releaseStr = releaseParams.get("reason").getAsString();
                        getSubjectOfReleaseRoom().onNext(releaseStr);
                    }
                }
                break;
            case MIX_NOTIFICATION:
                // Gson's get returns null for an absent member, so frames without params are
                // skipped here.
                if (curTask.content.get(PARAMS) != null) {
                    JsonObject notifyObject = curTask.content.get(PARAMS).getAsJsonObject();
                    if (notifyObject.has("taskId") && notifyObject.get("taskId") != null) {
                        reportOptions.addProperty("taskId", notifyObject.get("taskId").getAsString());
                        reportAction = MIX_NOTIFICATION;
                    }
                }
                break;
            default:
                break;
        }
        if (!reportAction.isEmpty()) {
            reportManager.reportRetrofit("action", reportAction, ts, BLiveActions.SUCCESS, ts, ts, "", 200, reportOptions, logLevel);
        }
    }

    public BehaviorSubject<MixSteamAddressBean> getSubjectOfMixAddressAdd() {
        return subjectOfMixAddressAdd;
    }

    public BehaviorSubject<MixSteamAddressBean> getSubjectOfMixAddressUpdate() {
        return subjectOfMixAddressUpdate;
    }

    public BehaviorSubject<MixSteamAddressBean> getSubjectOfMixAddressRemove() {
        return subjectOfMixAddressRemove;
    }

    public PublishSubject<Boolean> getSubjectOfConflictLogin() {
        return subjectOfConflictLogin;
    }

    /**
     * Login goes out even when not logged in. Its answer, matched through workingQueue, drives
     * subjectOfLogin.
     */
    public void login(LoginReq loginReq) {
        sendMessage(LOGIN_REQ, jsonParser.parse(gson.toJson(loginReq)).getAsJsonObject());
    }

    public BehaviorSubject<Boolean> getSubjectOfLogin() {
        // Recreated here after disconnect() has nulled it, so subscribers of an earlier instance
        // get no further values.
        if (subjectOfLogin == null) {
            subjectOfLogin = BehaviorSubject.create();
        }
        return subjectOfLogin;
    }

    public PublishSubject<String> getSubjectOfKickOut() {
        return subjectOfKickOut;
    }

    public PublishSubject<String> getSubjectOfReleaseRoom() {
        return subjectOfReleaseRoom;
    }

    public PublishSubject<User> getSubjectOfSwitchRole() {
        if (subjectOfSwitchRole == null) {
            subjectOfSwitchRole = PublishSubject.create();
        }
        return subjectOfSwitchRole;
    }

    public PublishSubject<String> getSubjectOfStartMixTranscode() {
        if (subjectOfStartMixTranscode == null) {
            subjectOfStartMixTranscode = PublishSubject.create();
        }
        return subjectOfStartMixTranscode;
    }

    public PublishSubject<String> getSubjectOfStopMixTranscode() {
        if (subjectOfStopMixTranscode == null) {
            subjectOfStopMixTranscode = PublishSubject.create();
        }
        return subjectOfStopMixTranscode;
    }

    public PublishSubject<Boolean> getSubjectOfPullStreamAgain() {
        if (subjectOfPullStreamAgain == null) {
            subjectOfPullStreamAgain = PublishSubject.create();
        }
        return subjectOfPullStreamAgain;
    }

    /**
     * Params are appId, roomId taken from classId, taskId (empty string when the mix stream id is
     * empty) and layouts holding the serialized MixStreamParams. The success report goes out as
     * soon as sendMessage returns, whether the request was sent or queued, and carries empty
     * options.
     */
    public void startMixTranscode(@NotNull BLiveDef.MixStreamParams mixLayoutBean, String appId, String classId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("appId", appId);
        jsonObject.addProperty("roomId", classId);
        jsonObject.addProperty("taskId",TextUtils.isEmpty(mixLayoutBean.getMixStreamId()) ? "" : mixLayoutBean.getMixStreamId());
        jsonObject.add("layouts", jsonParser.parse(gson.toJson(mixLayoutBean)));
        long ts = System.currentTimeMillis();
        sendMessage(START_MIX_TRANSCODE, jsonObject);
        JsonObject rOptions = new JsonObject();
        reportManager.reportRetrofit("action", START_MIX_TRANSCODE, ts, BLiveActions.SUCCESS, ts, ts, "", 200, rOptions, BLiveActions.BLIVE_LOG_LEVEL_INFO);

    }

    /**
     * Asks the server to stop all output of the given mix task. The report carries the same task
     * id.
     */
    public void stopMixTranscode(String mixStreamId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("taskId", mixStreamId);
        jsonObject.addProperty("stop", "all");
        long ts = System.currentTimeMillis();
        sendMessage(STOP_MIX_TRANSCODE, jsonObject);
        JsonObject rOptions = new JsonObject();
        rOptions.addProperty("taskId", mixStreamId);
        reportManager.reportRetrofit("action", STOP_MIX_TRANSCODE, ts, BLiveActions.SUCCESS, ts, ts, "", 200, rOptions, BLiveActions.BLIVE_LOG_LEVEL_INFO);

    }

    /**
     * The same JSON object is sent as params and reported as options.
     */
    public void switchRole(BLiveDef.BLiveRoleType type) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("roleType", type.getType());
        long ts = System.currentTimeMillis();
        sendMessage(SWITCH_ROLE, jsonObject);
        // report switch role
        reportManager.reportRetrofit("action", "switchRole", ts, BLiveActions.SUCCESS, ts, ts, "", 200, jsonObject, BLiveActions.BLIVE_LOG_LEVEL_INFO);
    }

    /**
     * Heartbeats use the same send path. Before login they pile up in waitingList and are all sent
     * once login succeeds.
     */
    private void requestHeart() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(TIMESTAMP, System.currentTimeMillis());
        sendMessage(HEART_BEAT, jsonObject);
    }

    /**
     * Ticks every HEART_PERIOD seconds, first one period after subscribing. Ticks the main thread
     * cannot take in time are dropped rather than buffered.
     */
    private Disposable subscribeHeartBeat() {
        return Flowable.interval(HEART_PERIOD, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> requestHeart());
    }

    public PublishSubject<Throwable> getSubjectOfFailure() {
        if (subjectOfFailure == null)
            subjectOfFailure = PublishSubject.create();
        return subjectOfFailure;
    }

    /**
     * Emits the error, then rotates to the next backup before reconnecting. backupIndex starts at
     * -1, so with three backups successive failures select 0, 1, 2, 0 and so on. With an empty
     * list the index is left alone and connect() reuses the current address.
     */
    @Override
    public void onFailure(IBJNetworkClient bjWebSocketClient, Throwable throwable) {
        getSubjectOfFailure().onNext(throwable);
        if (backupIpAddrs.size() > 0) {
            backupIndex = ++backupIndex % backupIpAddrs.size();
        }
        reconnectCount++;
        connect();
    }


    @Override
    public void onStateChanged(IBJNetworkClient bjWebSocketClient, BJNetworkClientState state) {
        super.onStateChanged(bjWebSocketClient, state);
        BLiveLogger.d(TAG, "onStateChanged:" + state);
        // The heartbeat subscription lives only while connected; any other state disposes it.
        if (state == BJNetworkClientState.Connected) {
            disposableOfHeartbeat = subscribeHeartBeat();
        } else {
            if (disposableOfHeartbeat != null)
                disposableOfHeartbeat.dispose();
        }
    }

    /**
     * Copies the list so later changes by the caller do not affect rotation. Setting the index to
     * -1 makes connect() keep the primary address until a failure occurs.
     */
    public void setBackupIpAddrs(List<Agent> backupIpAddrs) {
        if (backupIpAddrs != null) {
            this.backupIpAddrs = new ArrayList<>(backupIpAddrs);
        } else {
            this.backupIpAddrs = new ArrayList<>();
        }
        backupIndex = -1;
    }

    /**
     * Returns to the primary address and clears the failure count, leaving the backup list as it
     * is.
     */
    public void reset() {
        backupIndex = -1;
        reconnectCount = 0;
    }


    /**
     * Clears outstanding and cached responses so old ids cannot match after a reconnect. It also
     * drops the login subject so new requests queue until the next login. waitingList and rpcId
     * are kept.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        workingQueue.clear();
        cacheQueue.clear();
        subjectOfLogin = null;
    }

    /**
     * Pairs an id and a method with a JSON body. For responses the method is filled in later from
     * the matched request.
     */
    private static class Task {
        public long id;
        public String method;
        public JsonObject content;

        public Task(long id, JsonObject content) {
            this.id = id;
            this.content = content;
        }

        public Task(long id, String method, JsonObject content) {
            this.id = id;
            this.method = method;
            this.content = content;
        }

    }
}
