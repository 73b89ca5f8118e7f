package com.baijiayun.blive.listener;

import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.context.BLiveDef;

import org.brtc.sdk.BRTCListener;

/**
 * BLive 事件回调，BRTC 的回调也经由它送达
 */
public abstract class BLiveListener extends BRTCListener {

    /**
     * 进入直播房间
     *
     * @param result 大于等于0为进房耗时(ms)，小于0为错误码
     */
    public void onEnterBLiveRoom(long result) {
    }

    /**
     * 退出直播房间
     *
     * @param reason 退出原因 {@link BLiveDef.BLiveExitReason}
     */
    public void onExitBLiveRoom(int reason) {
    }

    /**
     * 角色切换完成
     */
    public void onSwitchRole(BLiveDef.BLiveRoleType role) {
    }

    /**
     * 混流添加
     */
    public void onMixStreamAdded(String taskId, MixSteamAddressBean bean) {
    }

    /**
     * 混流更新
     */
    public void onMixStreamUpdate(String taskId, MixSteamAddressBean bean) {
    }

    /**
     * 混流移除
     */
    public void onMixStreamRemoved(String taskId) {
    }

    /**
     * 开始混合转码
     */
    public void onStartTranscode(String taskId) {
    }

    /**
     * 停止混合转码
     */
    public void onStopTranscode(String taskId) {
    }
}
