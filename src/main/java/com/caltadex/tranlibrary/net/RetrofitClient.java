/*
 * Builds one shared Retrofit service over an OkHttp client with a 15 s connect timeout and 30 s
 * read and write timeouts. Callers reach the API through getInstance().getApi(), and its calls are
 * returned as RxJava 2 types.
 */
package com.caltadex.tranlibrary.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit 单例. 接口都用完整的 @Url, 基础地址只是占位(须以 / 结尾);
 * 返回 ResponseBody, 不需要转换器
 */
public class RetrofitClient {
    private static final String BASE_URL = "http://translate.vendor.example/";
    /**
     * volatile so that the double-checked lock in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile RetrofitClient instance;

    private final APIService api;

    private RetrofitClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // With create(), each call runs synchronously on the thread that subscribes, so callers
        // need RxScheduler or their own subscribeOn to keep it off the main thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        api = retrofit.create(APIService.class);
    }

    public static RetrofitClient getInstance() {
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                if (instance == null) {
                    instance = new RetrofitClient();
                }
            }
        }
        return instance;
    }

    public APIService getApi() {
        return api;
    }
}
