/*
 * Stand-in for the BaiJiaHuLian network client (com.baijiahulian.common.networkv2), outside code
 * of the BLive SDK: the members that WSServer uses, handing on to OkHttp.
 */
package com.baijiahulian.common.networkv2;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class BJNetworkClient {

    private final OkHttpClient okHttpClient;

    private BJNetworkClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /**
         * Accept every server certificate and host name when true
         */
        public Builder setUnCheckCertificate(boolean unCheck) {
            if (unCheck) {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                    builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
                    builder.hostnameVerifier((hostname, session) -> true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }

        public Builder pingIntervalAtSeconds(int seconds) {
            builder.pingInterval(seconds, TimeUnit.SECONDS);
            return this;
        }

        public BJNetworkClient build() {
            return new BJNetworkClient(builder.build());
        }
    }
}
