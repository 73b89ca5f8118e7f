/*
 * JSON-RPC 2.0 reply; Gson fills result from key result or params, so both message shapes land in
 * one field.
 */
package com.baijiayun.blive.bean

import com.google.gson.annotations.SerializedName

class RpcResModel<T> {
    val jsonrpc = "2.0"
    var id: Int = 0
    @SerializedName(value = "result", alternate = ["params"])
    var result: T? = null
}
