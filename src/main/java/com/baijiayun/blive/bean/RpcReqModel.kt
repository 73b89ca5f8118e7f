/*
 * JSON-RPC 2.0 request envelope; id starts at 0, method empty, params null.
 */
package com.baijiayun.blive.bean

class RpcReqModel<T> {
    val jsonrpc = "2.0"
    var id: Long = 0
    var method = ""
    var params: T? = null
}
