/*
 * A SurfaceView that serves as its own BLiveView, so a player can take its SurfaceHolder.
 */
package com.baijiayun.blive.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * 以 SurfaceView 承载播放画面
 */
public class SurfaceRenderView extends SurfaceView implements BLiveView {

    public SurfaceRenderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }
}
