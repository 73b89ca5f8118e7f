/*
 * Supplies the Android view that a stream player draws into.
 */
package com.baijiayun.blive.player;

import android.view.View;

/**
 * 播放画面的承载控件
 */
public interface BLiveView {
    /**
     * MediaPlayer attaches output only when this returns a SurfaceView.
     */
    View getView();
}
