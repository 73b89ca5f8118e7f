/*
 * Three optional host strings; Gson reads ws from key ws1 or ws, and writes ws1.
 */
package com.baijiayun.blive.bean

import com.google.gson.annotations.SerializedName

data class DNSInfo(val bjy: String? = null, val tc: String? = null, @SerializedName(value = "ws1",
    alternate = ["ws"]) val ws: String? = null)
