/*
 * Fetches the ad list for a device type asynchronously through the shared Retrofit client and
 * passes the outcome to the caller's consumer. The consumer is called once per request: with the
 * response's data list on success, or with null after an HTTP error, an empty body or a transport
 * failure, so callers must handle null.
 */
package com.lanreto.ralvovel.utils;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.AdsResp;
import com.lanreto.ralvovel.api.resp.BaseResult;

import java.util.List;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdsApiUtil {

    public static void getAds(String deviceType, Consumer<List<AdsResp>> callback) {
        RetrofitClient.getClient().create(ServerApi.class).ads(deviceType).enqueue(new Callback<BaseResult<List<AdsResp>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<AdsResp>>> call, Response<BaseResult<List<AdsResp>>> response) {
                // A 2xx status with no body is treated as an error; a successful body may still
                // hold a null data list, which is passed on unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    callback.accept(response.body().getData());
                } else {
                    Logger.e("ADS", "获取广告失败"+ response.message());
                    callback.accept(null);
                }
            }

            @Override
            public void onFailure(Call<BaseResult<List<AdsResp>>> call, Throwable throwable) {
                Logger.e("ADS", "获取广告失败", throwable);
                callback.accept(null);
            }

        });
    }
}
