/*
 * Sends event records to the server in one batch and ignores the outcome. The call is queued
 * asynchronously, both Retrofit callbacks are empty, and only exceptions thrown while setting up
 * the call are logged.
 */
package com.lanreto.ralvovel.utils;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.resp.BaseResult;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventLogUtil {
    
    /**
     * Wraps one event in a one-element list so it goes through the same batch request.
     */
    public static void log(EventLog event) {
        log(Collections.singletonList(event));
    }
    
    public static void log(List<EventLog> events) {
        try {
            // A new ServerApi proxy is created from the shared client on each call.
            ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
            Call<BaseResult<Boolean>> call = api.batchLogEvents(events);
            call.enqueue(new Callback<BaseResult<Boolean>>() {
                @Override
                public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                }
                
                @Override
                public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                }
            });
        } catch (Exception e) {
            // Catches only exceptions raised synchronously while building or queuing the call;
            // network and HTTP errors end in the empty callbacks.
            Logger.w("EventLogUtil", "Failed to log event", e);
        }
    }
}
