/*
 * Adds headers to every outgoing OkHttp request and reacts when the server refuses it. intercept
 * reads the saved token from the app's shared preferences and rebuilds the request with a
 * User-Agent ending in TennisApp.version. It adds an Authorization header only when a token
 * exists, then sends the request down the chain. A 403 reply clears the stored tokens and calls
 * MainActivity.postToInstance(), and the response is still returned to the caller.
 */
package com.lanreto.ralvovel.api.interceptors;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

import app.session.AppHelper;

import android.content.SharedPreferences;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.utils.Logger;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token is read again on every call, so a token saved or cleared elsewhere takes
        // effect on the next request without rebuilding the client; null means no Authorization
        // header is sent.
        String token = ((SharedPreferences) AppHelper.getInstance().preferences).getString("tennis_token_release", null);

        RealInterceptorChain chainx = (RealInterceptorChain) chain;
        Request originalRequest = chainx.request();
        Request.Builder requestBuilder = originalRequest.newBuilder();
        requestBuilder.addHeader("User-Agent", "Tennis-Track/Android/" + TennisApp.version);
        requestBuilder.method(originalRequest.method(), originalRequest.body());

        Request request = requestBuilder.build();
        if (token != null) {
            Request.Builder requestTmpBuilder = request.newBuilder();
            requestTmpBuilder.addHeader("Authorization", token);
            request = requestTmpBuilder.build();
        }

        Response response = chainx.proceed(request);
        // Only status 403 is treated as an expired token; other error codes pass through
        // untouched.
        if (response.code() == 403) {
            AppHelper.getInstance().clearTokens();
            Logger.i("Auth", "TOKEN失效了");
            MainActivity.postToInstance();
        }

        return response;
    }

}
