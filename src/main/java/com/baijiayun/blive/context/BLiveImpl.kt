/*
 * Puts the BLive API in front of a shared BRTC engine and a BLiveContext, and picks one of two
 * paths with isPureWebrtc. In pure WebRTC mode, enterRoom and setListener go straight to BRTC.
 * Otherwise, enterRoom runs a task queue built by sdkContext, with timed retries. sharedInstance
 * creates or reuses one process-wide object and runs init on every call. init rebuilds brtc and
 * sdkContext and subscribes to room-server events; each of those events sets exitReason and then
 * calls exitRoom. exitRoom reports, leaves the RTC room and then calls release, which tears
 * everything down and tells the listener the exit reason.
 */
package com.baijiayun.blive.context

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.baijiayun.blive.bean.BLiveActions
import com.baijiayun.blive.context.BLiveDef.BLiveExitReason
import com.baijiayun.blive.context.BLiveDef.BLiveParams
import com.baijiayun.blive.context.BLiveDef.BLiveRoleType
import com.baijiayun.blive.context.BLiveDef.BLiveRoleType.BLiveRoleAnchor
import com.baijiayun.blive.context.BLiveDef.MixStreamParams
import com.baijiayun.blive.listener.BLiveListener
import com.baijiayun.blive.network.ReportManager
import com.baijiayun.blive.player.BLiveRtmpEngine
import com.baijiayun.blive.player.BLiveRtmpEventObserver
import com.baijiayun.blive.player.BLiveView
import com.baijiayun.blive.utils.BLiveLogger
import com.baijiayun.blive.utils.SDKTaskQueue
import com.baijiayun.blive.utils.SDKTaskQueue.BTaskQueueListener
import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.brtc.sdk.BRTC
import org.brtc.sdk.BRTCAudioEffectManager
import org.brtc.sdk.BRTCBeautyManager
import org.brtc.sdk.BRTCDef
import org.brtc.sdk.BRTCDef.BRTCAudioQuality
import org.brtc.sdk.BRTCDef.BRTCAudioRoute
import org.brtc.sdk.BRTCDef.BRTCGSensorMode
import org.brtc.sdk.BRTCDef.BRTCLogLevel
import org.brtc.sdk.BRTCDef.BRTCNetworkQosParam
import org.brtc.sdk.BRTCDef.BRTCRenderParams
import org.brtc.sdk.BRTCDef.BRTCRoleType
import org.brtc.sdk.BRTCDef.BRTCScreenShareParams
import org.brtc.sdk.BRTCDef.BRTCSystemVolumeType
import org.brtc.sdk.BRTCDef.BRTCVideoEncParam
import org.brtc.sdk.BRTCDef.BRTCVideoRotation
import org.brtc.sdk.BRTCDef.BRTCVideoStreamType
import org.brtc.sdk.BRTCDeviceManager
import org.brtc.sdk.BRTCListener
import org.brtc.sdk.BRTCLogListener
import org.brtc.sdk.BRTCVideoView

class BLiveImpl : BLive() {

    /**
     * Assigned only in init, so any method reached before sharedInstance throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sdkContext: BLiveContext

    /**
     * Taken from BRTC.sharedInstance in init; most media calls below forward here unchanged.
     */
    private lateinit var brtc: BRTC

    /**
     * Counts consecutive failed enter tasks. enterRoom resets it to 0, and so does any task item
     * that succeeds. It sets both the retry delay in seconds and the give-up threshold.
     */
    private var reconnectTimer = 0

    /**
     * Built fresh by each non-pure enterRoom and set back to null by release.
     */
    private var launchQueue: SDKTaskQueue? = null

    /**
     * The pending retry timer. It is disposed when retries give up and in release.
     */
    private var subscriptionOfPauseTimer: Disposable? = null

    /**
     * This and the next two subscriptions are made in init and disposed both on the next init and
     * in release.
     */
    private var disposableOfConflict: Disposable? = null

    private var disposableOfReleaseRoomReason: Disposable? = null

    private var disposableOfKickOut: Disposable? = null

    /**
     * Holds the name of a BLiveExitReason constant, not the enum itself. exitRoom and release turn
     * it back with valueOf, so it must only ever be given a constant's .name. init resets it to
     * SdkCloseSocket.
     */
    private var exitReason = BLiveExitReason.SdkCloseSocket.name

    /**
     * Wall-clock start of the current non-pure enterRoom, in ms. Join durations are measured from
     * here.
     */
    private var enterRoomTime: Long = 0

    /**
     * Kept here as well as forwarded, because this class itself calls onError, onEnterBLiveRoom
     * and onExitBLiveRoom.
     */
    private var bLiveListener: BLiveListener? = null

    /**
     * setListener and enterRoom both branch on this flag, so it needs to be set before either is
     * called.
     */
    private var isPureWebrtc: Boolean = false

    private var context: Context? = null

    override fun setPureWebrtc(pureWebrtc: Boolean) {
        isPureWebrtc = pureWebrtc
    }

    override fun isPureWebrtc(): Boolean {
        return isPureWebrtc
    }

    /**
     * Uses the context saved by init; before init this passes null to getInstance.
     */
    override fun setRtmpEngineObserver(observer: BLiveRtmpEventObserver?) {
        BLiveRtmpEngine.getInstance(context).setRtmpEngineObserver(observer)
    }

    /**
     * Pure WebRTC mode always counts as anchor, because enterRoom there always joins as
     * BRTCRoleAnchor. In SDK mode it depends on the stored liveParams type, and is false while
     * liveParams is null.
     */
    private fun isAnchor(): Boolean {
        return isPureWebrtc || sdkContext.liveParams?.type == BLiveRoleAnchor
    }

    /**
     * Runs on every sharedInstance call. The old subscriptions are disposed before sdkContext is
     * replaced. Without that, events from the earlier context could still set exitReason and call
     * exitRoom on this instance.
     */
    private fun init(context: Context) {
        this.exitReason = BLiveExitReason.SdkCloseSocket.name
        this.context = context
        disposableOfConflict?.dispose()
        disposableOfReleaseRoomReason?.dispose()
        disposableOfKickOut?.dispose()
        brtc = BRTC.sharedInstance(context)
        sdkContext = BLiveContextImpl(context)
        // Each of these handlers moves to the main thread and sets exitReason before calling
        // exitRoom. That way release reports and passes on the matching reason.
        disposableOfConflict = sdkContext.roomServer.subjectOfConflictLogin
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                this.exitReason = BLiveExitReason.ReJoined.name
                // Only the login-conflict path also sends an error to the listener before exiting.
                this.bLiveListener?.onError(BLiveError.CODE_ERROR_LOGIN_CONFLICT, "登陆冲突", null)
                this.exitRoom()
            }
        disposableOfReleaseRoomReason = sdkContext.roomServer.subjectOfReleaseRoom
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                this.exitReason = BLiveExitReason.RoomClose.name
                this.exitRoom()
            }
        disposableOfKickOut = sdkContext.roomServer.subjectOfKickOut
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                this.exitReason = BLiveExitReason.Evicted.name
                this.exitRoom()
            }
    }

    /**
     * Either way the listener is kept locally. In pure mode BRTC receives it directly; otherwise
     * sdkContext does.
     */
    override fun setListener(bLiveListener: BLiveListener?) {
        this.bLiveListener = bLiveListener
        if (isPureWebrtc) {
            brtc.setListener(bLiveListener)
        } else {
            sdkContext.setBLiveListener(bLiveListener)
        }
    }

    /**
     * enterOptions is one object shared by the success report and every failure report of this
     * call. joinConsume is overwritten each time, and reconnect holds the latest attempt count.
     */
    override fun enterRoom(params: BLiveParams) {
        val enterOptions = JsonObject()
        enterOptions.addProperty("version", BLive.getSDKVersion())
        enterOptions.addProperty("roleType", params.type.type)
        // Stored before the mode branch so isAnchor reads the right role in SDK mode.
        sdkContext.liveParams = params
        if (isPureWebrtc) {
            // Pure mode joins as anchor whatever params.type is. It creates no queue, takes no
            // timing and sends no report.
            brtc.enterRoom(
                BRTCDef.BRTCParams(
                    params.appId,
                    params.roomId,
                    params.userId,
                    params.sig,
                    BRTCRoleType.BRTCRoleAnchor
                )
            )
            return
        }
        // Timer and retry count are reset only for the queue path.
        enterRoomTime = System.currentTimeMillis()
        reconnectTimer = 0
        launchQueue = sdkContext.createRoomTaskQueue(object : BTaskQueueListener {
            override fun onTaskQueueFinished(taskQueue: SDKTaskQueue?) {
                val exitTime = System.currentTimeMillis()
                // Assumes the queue always passes itself here; a null would throw.
                taskQueue!!.stop()
                BLiveLogger.d("BLive enter success")
                // On success the callback gets elapsed milliseconds. For example, a start at 1000
                // and a finish at 3500 gives 2500.
                bLiveListener?.onEnterBLiveRoom(exitTime - enterRoomTime)
                enterOptions.addProperty("joinConsume", exitTime - enterRoomTime)
                ReportManager.getInstance().reportRetrofit(
                    "sdkAction",
                    "enterRoom",
                    enterRoomTime,
                    BLiveActions.SUCCESS,
                    enterRoomTime,
                    exitTime,
                    "",
                    200,
                    enterOptions,
                    BLiveActions.BLIVE_LOG_LEVEL_INFO
                );
            }

            override fun onTaskQueueShouldStart(taskQueue: SDKTaskQueue?) {}

            // Called for each task item. Returning true pauses the queue; returning false lets it
            // move on to the next item.
            override fun areYouNeedPauseTheTaskQueue(
                taskQueue: SDKTaskQueue,
                currentTaskItem: SDKTaskQueue.TaskItem<*>
            ): Boolean {
                val isError = currentTaskItem.error != null
                if (isError) {
                    // Retry trace: the first three consecutive failures set the count to 1, 2 and
                    // 3, and wait 1 s, 2 s and 3 s before retry. The fourth makes it 4, which is
                    // greater than 3, so the attempt gives up.
                    reconnectTimer += 1
                    val exitTime = System.currentTimeMillis()
                    enterOptions.addProperty("joinConsume", exitTime - enterRoomTime)
                    enterOptions.addProperty("reconnect", reconnectTimer)
                    ReportManager.getInstance().reportRetrofit(
                        "sdkAction",
                        "enterRoom",
                        enterRoomTime,
                        BLiveActions.FAIL,
                        enterRoomTime,
                        exitTime,
                        "",
                        currentTaskItem.error!!.code,
                        enterOptions,
                        BLiveActions.BLIVE_LOG_LEVEL_INFO
                    );
                    // Give up after three retries or on errors that cannot be recovered by retrying
                    if (reconnectTimer > 3 || isDirectQuitError(currentTaskItem.error!!)) {
                        // When giving up, onEnterBLiveRoom is given the error code rather than a
                        // duration, through the same callback used for success.
                        subscriptionOfPauseTimer?.dispose()
                        bLiveListener?.onEnterBLiveRoom(currentTaskItem.error!!.code.toLong())
                        taskQueue.stop()
                        return true
                    }
                    // Pause the queue and retry after a delay that grows with each attempt
                    subscriptionOfPauseTimer =
                        Observable.timer(reconnectTimer.toLong(), TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { launchQueue!!.retry() }
                } else {
                    // Success clears the count, so a later failing item gets a fresh set of
                    // retries.
                    reconnectTimer = 0
                }
                // An error pauses the queue until the timer calls retry. The give-up branch has
                // already returned above.
                return isError
            }

        })
        launchQueue?.start()
    }

    /**
     * These codes skip retrying and end the enter attempt at once.
     */
    private fun isDirectQuitError(error: BLiveError): Boolean {
        return error.code == BLiveError.CODE_ERROR_DEVICE_NOT_SUPPORTED ||
                error.code == BLiveError.CODE_ERROR_WEBRTC_TYPE_NOT_SUPPORT ||
                error.code == BLiveError.CODE_ERROR_ENTER_ROOM_FORBIDDEN ||
                error.code == BLiveError.CODE_ERROR_NEW_SMALL_COURSE
    }

    /**
     * The apiAction report is sent before the reason property is added. Only the later exitRtcRoom
     * report, which shares exitOptions, carries the reason.
     */
    override fun exitRoom() {
        val exitOptions = JsonObject()
        val now = System.currentTimeMillis()
        ReportManager.getInstance().reportRetrofit(
            "apiAction",
            "exitRoom",
            now,
            BLiveActions.SUCCESS,
            now,
            now,
            "",
            200,
            exitOptions,
            BLiveActions.BLIVE_LOG_LEVEL_INFO
        );
        // valueOf throws IllegalArgumentException for a name that is not a constant. Every
        // assignment in this class uses a constant's .name.
        exitOptions.addProperty("reason", BLiveExitReason.valueOf(exitReason).name)
        if (!isPureWebrtc) {
            // In SDK mode BRTC is left only if the context says the WebRTC room was joined. Pure
            // mode always calls brtc.exitRoom.
            if (sdkContext.isJoinWebRTCRoom) {
                ReportManager.getInstance().reportRetrofit(
                    "sdkAction",
                    "exitRtcRoom",
                    now,
                    BLiveActions.SUCCESS,
                    now,
                    now,
                    "",
                    200,
                    exitOptions,
                    BLiveActions.BLIVE_LOG_LEVEL_INFO
                );
                brtc.exitRoom()
            }
        } else {
            brtc.exitRoom()
        }
        // release runs whether or not an RTC room was left.
        release()
    }

    /**
     * Reached from exitRoom and from destroySharedInstance. The second path skips brtc.exitRoom.
     */
    private fun release() {
        val exitOptions = JsonObject()
        val now = System.currentTimeMillis()
        exitOptions.addProperty("reason", BLiveExitReason.valueOf(exitReason).name)
        ReportManager.getInstance().reportRetrofit(
            "sdkAction",
            "exitRoom",
            now,
            BLiveActions.SUCCESS,
            now,
            now,
            "",
            200,
            exitOptions,
            BLiveActions.BLIVE_LOG_LEVEL_INFO
        );
        launchQueue?.let {
            // A queue still in Initial state is never started, so stop is called only once it has
            // left that state.
            if (it.state != SDKTaskQueue.TaskQueueState.Initial) {
                launchQueue?.stop()
            }
        }
        launchQueue = null
        disposableOfConflict?.dispose()
        disposableOfReleaseRoomReason?.dispose()
        disposableOfKickOut?.dispose()
        subscriptionOfPauseTimer?.dispose()
        // The listener gets the numeric type of the reason, not its name.
        bLiveListener?.onExitBLiveRoom(BLiveExitReason.valueOf(exitReason).type)
        // After this, sdkContext and ReportManager are destroyed. Calling sharedInstance again
        // runs init, which builds a new context.
        sdkContext.destroy()
        ReportManager.destory()
    }

    /**
     * The report manager's role is updated first, so the switchRole report and later ones carry
     * the new role. After that, the room server is asked to switch.
     */
    override fun switchRole(role: BLiveRoleType) {
        ReportManager.getInstance().switchRole(role.type)
        val switchRoleOption = JsonObject()
        val now = System.currentTimeMillis()
        switchRoleOption.addProperty("roleType", role.type)
        // Logged as SUCCESS with code 200 before the room server is called, so the report does not
        // reflect the result.
        ReportManager.getInstance().reportRetrofit(
            "apiAction",
            "switchRole",
            now,
            BLiveActions.SUCCESS,
            now,
            now,
            "",
            200,
            switchRoleOption,
            BLiveActions.BLIVE_LOG_LEVEL_INFO
        );
        sdkContext.roomServer.switchRole(role)
    }

    /**
     * Records the task id and layout mode, reports success up front as switchRole does, then hands
     * the request to sdkContext.
     */
    override fun startMixTranscode(mixLayoutBean: MixStreamParams) {
        val startMixOptions = JsonObject()
        val now = System.currentTimeMillis()
        startMixOptions.addProperty("taskId", mixLayoutBean.mixStreamId)
        startMixOptions.addProperty("mode", mixLayoutBean.mode.layout)
        ReportManager.getInstance().reportRetrofit(
            "apiAction",
            "startMixTranscode",
            now,
            BLiveActions.SUCCESS,
            now,
            now,
            "",
            200,
            startMixOptions,
            BLiveActions.BLIVE_LOG_LEVEL_INFO
        );
        sdkContext.startMixTranscode(mixLayoutBean)
    }

    /**
     * Reports the task id as success before delegating, the same as startMixTranscode.
     */
    override fun stopMixTranscode(mixStreamId: String?) {
        val stopMixOptions = JsonObject()
        val now = System.currentTimeMillis()
        stopMixOptions.addProperty("taskId", mixStreamId)
        ReportManager.getInstance().reportRetrofit(
            "apiAction",
            "stopMixTranscode",
            now,
            BLiveActions.SUCCESS,
            now,
            now,
            "",
            200,
            stopMixOptions,
            BLiveActions.BLIVE_LOG_LEVEL_INFO
        );
        sdkContext.stopMixTranscode(mixStreamId)
    }

    override fun playMixStream(
        view: BLiveView?,
        mixStreamId: String?,
        url: String?,
        audioOn: Boolean,
        videoOn: Boolean
    ) {
        sdkContext.playMixStream(view, mixStreamId, url, audioOn, videoOn)
    }

    /**
     * Overload without a URL; it passes an empty string as url.
     */
    override fun playMixStream(
        view: BLiveView?,
        mixStreamId: String?,
        audioOn: Boolean,
        videoOn: Boolean
    ) {
        playMixStream(view, mixStreamId, "", audioOn, videoOn)
    }

    override fun stopMixStream(mixStreamId: String?, url: String?) {
        sdkContext.stopMixStream(mixStreamId, url)
    }

    /**
     * Overload without a URL; it passes an empty string to the two-argument form.
     */
    override fun stopMixStream(mixStreamId: String?) {
        stopMixStream(mixStreamId, "")
    }

    override fun startLocalAudio(quality: BRTCAudioQuality?) {
        brtc.startLocalAudio(quality)
    }

    override fun stopLocalAudio() {
        brtc.stopLocalAudio()
    }

    /**
     * For non-anchors this returns a role-type error and leaves brtc untouched. A null return
     * means the call was forwarded.
     */
    override fun muteLocalAudio(mute: Boolean): BLiveError? {
        if (!isAnchor()) {
            return BLiveError.getNewError(BLiveError.CODE_ERROR_ROLE_TYPE_ERROR)
        }
        brtc.muteLocalAudio(mute)
        return null
    }

    override fun muteRemoteAudio(userId: String?, mute: Boolean) {
        brtc.muteRemoteAudio(userId, mute)
    }

    override fun muteAllRemoteAudio(mute: Boolean) {
        brtc.muteAllRemoteAudio(mute)
    }

    override fun setRemoteAudioVolume(userId: String?, volume: Int) {
        brtc.setRemoteAudioVolume(userId, volume)
    }

    override fun setVideoEncoderParam(param: BRTCVideoEncParam?) {
        brtc.setVideoEncoderParam(param)
    }

    override fun startLocalPreview(frontCamera: Boolean, view: BRTCVideoView?) {
        brtc.startLocalPreview(frontCamera, view)
    }

    override fun stopLocalPreview() {
        brtc.stopLocalPreview()
    }

    /**
     * Same role gate as muteLocalAudio. Non-anchors get an error, and no remote view starts.
     */
    override fun startRemoteView(
        userId: String?,
        type: BRTCVideoStreamType?,
        view: BRTCVideoView?
    ): BLiveError? {
        if (!isAnchor()) {
            return BLiveError.getNewError(BLiveError.CODE_ERROR_ROLE_TYPE_ERROR)
        }
        brtc.startRemoteView(userId, type, view)
        return null
    }

    override fun setLocalRenderParams(renderParams: BRTCRenderParams?) {
        brtc.setLocalRenderParams(renderParams)
    }

    override fun setRemoteRenderParams(
        userId: String?,
        type: BRTCVideoStreamType?,
        renderParams: BRTCRenderParams?
    ) {
        brtc.setRemoteRenderParams(userId, type, renderParams)
    }

    /**
     * The arguments are reordered: this signature takes canvas before type, while brtc takes type
     * before canvas.
     */
    override fun updateRemoteView(
        userId: String?,
        canvas: BRTCVideoView?,
        type: BRTCVideoStreamType?
    ) {
        brtc.updateRemoteView(userId, type, canvas)
    }

    override fun stopRemoteView(userId: String?, type: BRTCVideoStreamType?) {
        brtc.stopRemoteView(userId, type)
    }

    /**
     * Same role gate as muteLocalAudio, applied to the local video mute.
     */
    override fun muteLocalVideo(mute: Boolean): BLiveError? {
        if (!isAnchor()) {
            return BLiveError.getNewError(BLiveError.CODE_ERROR_ROLE_TYPE_ERROR)
        }
        brtc.muteLocalVideo(mute)
        return null
    }

    override fun muteRemoteVideoStream(userId: String?, mute: Boolean) {
        brtc.muteRemoteVideoStream(userId, mute)
    }

    override fun muteRemoteVideoStream(
        userId: String?,
        type: BRTCVideoStreamType?,
        mute: Boolean
    ) {
        brtc.muteRemoteVideoStream(userId, type, mute)
    }

    override fun muteAllRemoteVideoStreams(mute: Boolean) {
        brtc.muteAllRemoteVideoStreams(mute)
    }

    /**
     * Returns BRTC's own result code unchanged.
     */
    override fun enableEncSmallVideoStream(
        enable: Boolean,
        smallVideoEncParam: BRTCVideoEncParam?
    ): Int {
        return brtc.enableEncSmallVideoStream(enable, smallVideoEncParam)
    }

    /**
     * Returns BRTC's own result code unchanged.
     */
    override fun setRemoteVideoStreamType(
        userId: String?,
        type: BRTCVideoStreamType?
    ): Int {
        return brtc.setRemoteVideoStreamType(userId, type)
    }

    override fun setNetworkQosParam(param: BRTCNetworkQosParam?) {
        return brtc.setNetworkQosParam(param)
    }

    override fun snapShotVideo(
        userId: String?, type: BRTCDef.BRTCVideoStreamType?,
        listener: BRTCListener.BRTCSnapShotListener?
    ) {
        brtc.snapShotVideo(userId, type, listener)
    }

    override fun setAudioRoute(route: BRTCAudioRoute) {
        brtc.setAudioRoute(route)
    }

    override fun setSystemVolumeType(type: BRTCSystemVolumeType?) {
        brtc.setSystemVolumeType(type)
    }

    override fun enableAudioVolumeEvaluation(intervalMs: Int) {
        brtc.enableAudioVolumeEvaluation(intervalMs)
    }

    override fun getAudioCaptureVolume(): Int {
        return brtc.audioCaptureVolume
    }

    override fun setAudioCaptureVolume(volume: Int) {
        brtc.setAudioCaptureVolume(volume)
    }

    override fun getAudioPlayoutVolume(): Int {
        return brtc.audioPlayoutVolume
    }

    override fun setAudioPlayoutVolume(volume: Int) {
        brtc.setAudioPlayoutVolume(volume)
    }

    override fun setConsoleEnabled(enabled: Boolean) {
        brtc.setConsoleEnabled(enabled)
    }

    override fun setLogLevel(level: BRTCLogLevel?) {
        brtc.setLogLevel(level)
    }

    override fun setLogDirPath(path: String?) {
        brtc.setLogDirPath(path)
    }

    override fun setLogListener(logListener: BRTCLogListener?) {
        brtc.setLogListener(logListener)
    }

    override fun setVideoEncoderMirror(mirror: Boolean) {
        brtc.setVideoEncoderMirror(mirror)
    }

    override fun setVideoEncoderRotation(rotation: BRTCVideoRotation?) {
        brtc.setVideoEncoderRotation(rotation)
    }

    override fun setVideoMuteImage(image: Bitmap?, fps: Int) {
        brtc.setVideoMuteImage(image, fps)
    }

    override fun startScreenCapture(
        streamType: Int,
        view: BRTCVideoView?,
        encParams: BRTCVideoEncParam?,
        shareParams: BRTCScreenShareParams?
    ) {
        brtc.startScreenCapture(streamType, view, encParams, shareParams)
    }

    override fun startScreenCapture(
        encParams: BRTCVideoEncParam?,
        shareParams: BRTCScreenShareParams?
    ) {
        brtc.startScreenCapture(encParams, shareParams)
    }

    override fun stopScreenCapture() {
        brtc.stopScreenCapture()
    }

    override fun pauseScreenCapture() {
        brtc.pauseScreenCapture()
    }

    override fun resumeScreenCapture() {
        brtc.resumeScreenCapture()
    }

    override fun callExperimentalAPI(jsonStr: String?) {
        brtc.callExperimentalAPI(jsonStr)
    }

    override fun sendSEIMsg(data: ByteArray?, repeatCount: Int): Boolean {
        return brtc.sendSEIMsg(data, repeatCount)
    }

    override fun sendCustomCmdMsg(
        cmdID: Int,
        data: ByteArray?,
        reliable: Boolean,
        ordered: Boolean
    ): Boolean {
        return brtc.sendCustomCmdMsg(cmdID, data, reliable, ordered)
    }

    override fun getBeautyManager(): BRTCBeautyManager {
        return brtc.beautyManager
    }

    override fun setWatermark(
        image: Bitmap?,
        streamType: Int,
        x: Float,
        y: Float,
        width: Float
    ) {
        brtc.setWatermark(image, streamType, x, y, width)
    }

    override fun getDeviceManager(): BRTCDeviceManager {
        return brtc.deviceManager
    }

    override fun getAudioEffectManager(): BRTCAudioEffectManager {
        return brtc.audioEffectManager
    }

    override fun setLocalVideoProcessListener(
        pixelFormat: Int, bufferType: Int,
        listener: BRTCListener.BRTCVideoFrameListener?
    ): Int {
        return brtc.setLocalVideoProcessListener(pixelFormat, bufferType, listener)
    }

    override fun setGSensorMode(mode: BRTCGSensorMode?) {
        brtc.setGSensorMode(mode)
    }

    override fun setDefaultStreamRecvMode(autoRecvAudio: Boolean, autoRecvVideo: Boolean) {
        brtc.setDefaultStreamRecvMode(autoRecvAudio, autoRecvVideo)
    }

    override fun setAudioFrameListener(listener: BRTCListener.BRTCAudioFrameListener?) {
        brtc.setAudioFrameListener(listener)
    }

    companion object {
        private const val TAG = "BLive"

        /**
         * One process-wide instance shared by every sharedInstance caller.
         */
        private var bLive: BLiveImpl? = null

        /**
         * Synchronized, so concurrent first calls create only one object. Every call runs init
         * again, which replaces brtc and sdkContext, re-subscribes and resets exitReason.
         */
        @Synchronized
        fun sharedInstance(context: Context): BLive? {
            if (null == bLive) {
                bLive = BLiveImpl()
                Log.i(TAG, "init a new blive instance")
            }
            bLive!!.init(context)
            return bLive
        }

        /**
         * Not synchronized. When an instance exists it runs release, which fires onExitBLiveRoom,
         * then clears the reference and destroys the BRTC shared instance.
         */
        fun destroySharedInstance() {
            if (null != bLive) bLive!!.release()
            bLive = null
            BRTC.destroySharedInstance()
        }
    }

}
