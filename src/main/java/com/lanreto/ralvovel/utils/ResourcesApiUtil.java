/*
 * Reads one server resource string by type in two ways, and both check TimedStringCache first.
 * getResource answers through a callback and enqueues the request on a miss. getResourceSync
 * blocks on execute and returns the value. Only successful answers reach the cache. Any failure,
 * an error code or a missing body gives null, so every caller must handle null.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;

import app.cache.TimedStringCache;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;

import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Server resource values by type (latest_version, wechat, ...), kept a day in TimedStringCache.
 */
public class ResourcesApiUtil {

    /**
     * On a cache hit the callback runs synchronously, before this method returns. On a miss it
     * runs later, from the enqueued call's callback.
     */
    public static void getResource(Context context, String type, Consumer<String> callback) {
        String cached = TimedStringCache.get(type);
        if (cached != null) {
            callback.accept(cached);
            return;
        }
        RetrofitClient.getClient().create(ServerApi.class).getResource(type).enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                BaseResult<String> body = response.body();
                // Only a success code updates the cache. An error body, a missing body and a
                // transport failure all hand the caller null without touching the cache.
                if (body != null && body.ifSuccess()) {
                    TimedStringCache.put(type, body.getData());
                    callback.accept(body.getData());
                } else {
                    callback.accept(null);
                }
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                Logger.e("ResourcesApiUtil", "resource " + type + " failed: " + t.getMessage());
                callback.accept(null);
            }
        });
    }

    /**
     * Blocks the calling thread on the network call, so it must not run on the Android main
     * thread. Exceptions are logged and turned into null.
     */
    public static String getResourceSync(String type) {
        String cached = TimedStringCache.get(type);
        if (cached != null) {
            return cached;
        }
        try {
            BaseResult<String> body = RetrofitClient.getClient().create(ServerApi.class).getResource(type).execute().body();
            if (body != null && body.ifSuccess()) {
                TimedStringCache.put(type, body.getData());
                return body.getData();
            }
        } catch (Exception e) {
            Logger.e("ResourcesApiUtil", "resource " + type + " failed: " + e.getMessage());
        }
        return null;
    }
}
