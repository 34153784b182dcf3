/*
 * Makes a blocking call to the server's ok endpoint and returns true only for an HTTP 2xx
 * response, false for any other status or exception.
 */
package com.lanreto.ralvovel.utils;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;

import retrofit2.Response;

public class NetworkCheckUtil {
    /**
     * 同步检查网络是否可访问服务器接口
     * 注意：必须在子线程调用！
     *
     * @return 是否可访问
     */
    public static boolean isNetworkAvailable() {
        try {
            // execute() blocks the calling thread; on the main thread Android throws
            // NetworkOnMainThreadException, which the catch turns into false.
            Response<?> response =
                    RetrofitClient.getClient().create(ServerApi.class).ok().execute();

            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }
}
