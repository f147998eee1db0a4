package com.caltadex.recordvtr8062.manager;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求 (OkHttp)
 * <p>
 * Requests run synchronously on the caller's thread and the callback runs on that same thread, so
 * callers must not be on the main thread. On success the response is handed over open: the
 * callback reads {@code response.body().string()} itself, which also closes it. A reply whose HTTP
 * status is not 2xx counts as a failure (its body is closed here).
 */
public class OkHttpManager {
    private static final String TAG = "OkHttpManager";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * 请求结果回调 (识别引擎查询)
     */
    public interface ResultCallback {
        void onSuccess(Response response);

        void onFailure(Exception e);
    }

    /**
     * 请求结果回调 (翻译、语音合成、识别上传)
     */
    public interface HttpCallBack {
        void onSuccess(Response response);

        void onFailure(Exception e);
    }

    /**
     * The server answered with an HTTP status other than 2xx.
     */
    public static class HttpStatusException extends IOException {
        private final int code;

        public HttpStatusException(int code, String message) {
            super("HTTP " + code + " " + message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * GET 请求, 在调用线程上同步执行
     */
    public static void get(String url, final ResultCallback callback) {
        execute(url, null, new HttpCallBack() {
            @Override
            public void onSuccess(Response response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * GET 请求, 在调用线程上同步执行
     */
    public static void get(String url, HttpCallBack callBack) {
        execute(url, null, callBack);
    }

    /**
     * POST 请求, 在调用线程上同步执行
     */
    public static void post(String url, RequestBody body, HttpCallBack callBack) {
        execute(url, body, callBack);
    }

    /**
     * body null: GET, otherwise POST. A malformed URL is reported through onFailure like a
     * network error.
     */
    private static void execute(String url, RequestBody body, HttpCallBack callBack) {
        Request request;
        Response response;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            request = (body == null ? builder.get() : builder.post(body)).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "地址错误: " + url + " " + e);
            callBack.onFailure(e);
            return;
        }
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.e(TAG, "请求失败: " + request.url() + " " + e);
            callBack.onFailure(e);
            return;
        }
        if (!response.isSuccessful()) {
            Log.e(TAG, "请求失败: " + request.url() + " HTTP " + response.code());
            response.close();
            callBack.onFailure(new HttpStatusException(response.code(), response.message()));
            return;
        }
        callBack.onSuccess(response);
    }
}
