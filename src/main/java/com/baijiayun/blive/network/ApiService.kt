/*
 * Declares two Retrofit POST calls that each send a caller-built request body and emit the
 * server's response model, with a JSON object payload, as an RxJava Observable.
 */
package com.baijiayun.blive.network

import com.baijiayun.blive.bean.ResponModel
import com.google.gson.JsonObject

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    /**
     *签名换取connector token
     */
    @POST("vrm/api/auth/token/blive")
    fun getTokenBySign(@Body jsonString: RequestBody): Observable<ResponModel<JsonObject>>

    /**
     * 上报诊断信息
     */
    @POST("collection/blive/reports")
    fun getBLiveReportRes(@Body jsonString: RequestBody): Observable<ResponModel<JsonObject>>
}
