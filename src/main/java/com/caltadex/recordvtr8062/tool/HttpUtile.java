/*
 * Sends one location report as a form POST through OkHttpManager on a new background thread, so
 * the caller returns at once. The outcome only reaches the log.
 */
package com.caltadex.recordvtr8062.tool;

import android.util.Log;

import com.caltadex.recordvtr8062.manager.OkHttpManager;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Response;

/**
 * 位置上报
 */
public class HttpUtile {
    private static final String TAG = "HttpUtile";
    /** 位置上报地址 (与识别、翻译同一服务器) */
    private static final String REPORT_URL = "http://translate.vendor.example/Location/Report.ashx";

    /**
     * Reports where the recorder is used: a form POST (appName, deviceName, platform, longitude,
     * latitude) on a background thread; returns at once, the reply is only logged.
     */
    public static void reportLocation(String appName, String deviceName, String platform, double longitude, double latitude) {
        // The body is built on the calling thread before the worker starts. Null text fields are
        // sent as empty strings, and the coordinates as Double.toString text.
        final FormBody body = new FormBody.Builder()
                .add("appName", appName == null ? "" : appName)
                .add("deviceName", deviceName == null ? "" : deviceName)
                .add("platform", platform == null ? "" : platform)
                .add("longitude", String.valueOf(longitude))
                .add("latitude", String.valueOf(latitude))
                .build();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.post(REPORT_URL, body, new OkHttpManager.HttpCallBack() {
                    @Override
                    public void onSuccess(Response response) {
                        try {
                            // The body can be read only once, and the finally closes the response
                            // even when reading it fails.
                            Log.e(TAG, "位置上报: " + response.body().string());
                        } catch (IOException e) {
                            Log.e(TAG, "位置上报: " + e.getLocalizedMessage());
                        } finally {
                            response.close();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "位置上报失败: " + e.getLocalizedMessage());
                    }
                });
            }
        }, "HttpUtile-report");
        // A daemon thread does not keep the JVM from exiting if the report is still pending.
        thread.setDaemon(true);
        thread.start();
    }
}
