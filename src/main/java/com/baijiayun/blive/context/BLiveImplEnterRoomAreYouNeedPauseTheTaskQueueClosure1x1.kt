package com.baijiayun.blive.context

internal class BLiveImplEnterRoomAreYouNeedPauseTheTaskQueueClosure1x1(private val blive: BLiveImpl) : (Long) -> Unit {
    override fun invoke(it: Long) {
        blive.launchQueue!!.retry()
    }
}
