/*
 * Login request carrying room, user, role and token; extra starts as fresh default
 * BLiveExtraParams and can be replaced.
 */
package com.baijiayun.blive.bean

import com.baijiayun.blive.context.BLiveDef

data class LoginReq(
    val roomId: String,
    val userId: String,
    val role: Int,
    val token: String,
    var extra: BLiveDef.BLiveExtraParams = BLiveDef.BLiveExtraParams()
)
