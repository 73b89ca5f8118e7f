/*
 * Maps a deployment type to a service host URL, and each URL ends in a slash.
 */
package com.baijiayun.blive.network

object BLiveConstants {
    /**
     * 获取host地址
     * @param deployType : 部署类型 0=release, 1=beta, 其他=test
     */
    @JvmStatic
    fun getHostUrl(deployType: Int = 0): String {

        // Any value besides 0 or 1, negatives included, falls through to the test host.
        return when (deployType) {
            0 -> {
                "https://service-api.example/"
            }
            1 -> {
                "https://service-apibeta.example/"
            }
            else -> {
                "https://service-apitest.example/"
            }
        }
    }


}
