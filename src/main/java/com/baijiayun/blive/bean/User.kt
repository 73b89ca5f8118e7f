/*
 * Holds a user's code, id string and BLiveDef role type as read-only data-class properties.
 */
package com.baijiayun.blive.bean

import com.baijiayun.blive.context.BLiveDef

data class User(
    val code: Int,
    val userId: String,
    val roleType: BLiveDef.BLiveRoleType
)
