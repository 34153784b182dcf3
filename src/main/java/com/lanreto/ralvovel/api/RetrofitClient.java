/*
 * Builds one shared Retrofit instance on first use, with Gson conversion. Its OkHttp client has a
 * short connect timeout, longer read and write timeouts, HeaderInterceptor on every request and a
 * bounded connection pool.
 */
package com.lanreto.ralvovel.api;

import com.lanreto.ralvovel.api.interceptors.HeaderInterceptor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /** The setting that points the app at another server, such as the stand-in of stubs/server. */
    public static final String BASE_URL_SETTING = "ralvovel.api.baseUrl";
    private static Retrofit retrofit = null;
    public static Retrofit getClient() {
        // The outer check skips locking once the instance is built; the inner check stops two
        // threads that passed it together from both building one.
        if (retrofit == null) {
            synchronized (RetrofitClient.class) {
                if (retrofit == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(3L, TimeUnit.SECONDS);
                    builder.readTimeout(30L, TimeUnit.SECONDS);
                    builder.writeTimeout(30L, TimeUnit.SECONDS);
                    // 添加拦截器
                    builder.addInterceptor(new HeaderInterceptor());
                    // Keeps at most 5 idle connections, each evicted after 1 minute unused.
                    builder.connectionPool(new ConnectionPool(5, 1L, TimeUnit.MINUTES));

                    // 构建 Retrofit
                    OkHttpClient client = new OkHttpClient(builder);
                    // The system property is read only on the first build, so setting it later has
                    // no effect; callbacks of enqueued calls are posted to the main looper, so
                    // they may update views directly.
                    retrofit = new Retrofit.Builder()
                            .baseUrl(System.getProperty(BASE_URL_SETTING, "https://api.tennisapp.example/api/"))
                            .client(client)
                            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                }
            }
        }
        return retrofit;
    }

}
