/*
 * Builds Retrofit ApiService instances with the shared Gson converter and the RxJava2 call
 * adapter. A single service for the main host is created on first use: it targets hostUrl when
 * that is non-empty, otherwise the host for deployType. destroy drops that service, so the next
 * getApiService call rebuilds it and reads both settings again.
 */
package com.baijiayun.blive.network;

import android.text.TextUtils;

import com.baijiayun.blive.utils.JsonUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Web 服务请求管理
 */
public class RetrofitManager {

    /**
     * 部署类型 0=release, 1=beta, 其他=test
     */
    public static int deployType = 0;

    /**
     * 服务地址，设置后代替部署类型对应的地址
     */
    public static String hostUrl;

    /**
     * Created lazily. Changes to hostUrl or deployType after creation have no effect until destroy
     * runs.
     */
    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = createApiService(TextUtils.isEmpty(hostUrl) ? BLiveConstants.getHostUrl(deployType) : hostUrl);
        }
        return apiService;
    }

    /**
     * Package-private so ReportManager can build a separate service for its own report host.
     */
    static ApiService createApiService(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static synchronized void destroy() {
        apiService = null;
    }
}
