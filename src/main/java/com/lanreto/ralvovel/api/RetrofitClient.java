package com.lanreto.ralvovel.api;

import app.callbacks.ValueHolder;

import com.lanreto.ralvovel.api.interceptors.HeaderInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily built Retrofit instance that all API calls share.
 */
public class RetrofitClient {
    private static Retrofit retrofit = null;
    public static Retrofit getClient() {
        if (retrofit == null) {
            synchronized (RetrofitClient.class) {
                // Checked again inside the lock, so concurrent first calls build only one client.
                if (retrofit == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.a(3L, TimeUnit.SECONDS);
                    builder.b(30L, TimeUnit.SECONDS);
                    builder.d(30L, TimeUnit.SECONDS);
                    // 添加拦截器
                    builder.c.add(new HeaderInterceptor());
                    builder.b = new ValueHolder(1L);

                    // 构建 Retrofit
                    OkHttpClient client = new OkHttpClient(builder);
                    retrofit = new Retrofit.Builder()
                            .baseUrl("https://api.tennisapp.example/api/")
                            .client(client)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                }
            }
        }
        return retrofit;
    }

}
