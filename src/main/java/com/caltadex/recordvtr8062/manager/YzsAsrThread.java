package com.caltadex.recordvtr8062.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.recordvtr8062.impl.Config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 云知声(服务器)普通话转写: uploads one WAV file (a segment, item &gt;= 0, or the whole recording,
 * item -1) and reports to the handler.
 * <p>
 * Request: POST {@code url?lang=cmn-Hans-CN&appKey=<Config.appKey>}, body the WAV file
 * ({@code audio/wav}). Reply: {@code {"Code":0,"Msg":<recognised text>}} ("" for silence).
 * <p>
 * Messages: 1001 Bundle {"item", "msg"} with the text; 1004 Bundle {"item", "path"} after a request
 * error that is worth sending again (no reply, timeout, HTTP 5xx, unreadable reply); the caller
 * resends at once, so the thread first waits (1 s, 2 s, 4 s ... up to 30 s while errors follow one
 * another); 4 when the server can't be reached at all (no network). Errors that a resend can't mend
 * (file missing, HTTP 4xx, Code other than 0) are only logged: the caller's watchdog ends the run.
 * <p>
 * {@link #setStop()} silences every thread created before it, also those still waiting in the
 * pool; threads created afterwards report as usual.
 */
public class YzsAsrThread implements Runnable {
    private static final String TAG = "YzsAsrThread";
    private static final MediaType WAV = MediaType.parse("audio/wav");
    /** 普通话 */
    private static final String LANG = "cmn-Hans-CN";
    private static final long BACKOFF_MIN_MS = 1000;
    private static final long BACKOFF_MAX_MS = 30000;

    /** Raised by setStop; a thread reports only while it still equals its own. */
    private static final AtomicInteger generation = new AtomicInteger();
    /** Request errors in a row (all threads), for the back-off. */
    private static final AtomicInteger errorsInRow = new AtomicInteger();

    private final String url;
    private final File audio;
    private final int item;
    private final Handler handler;
    private final int myGeneration;

    public YzsAsrThread(String url, File audio, int item, Handler handler) {
        this.url = url;
        this.audio = audio;
        this.item = item;
        this.handler = handler;
        this.myGeneration = generation.get();
    }

    /**
     * 停止: results of threads created before this call are no longer posted.
     */
    public static void setStop() {
        generation.incrementAndGet();
    }

    private boolean stopped() {
        return generation.get() != myGeneration;
    }

    @Override
    public void run() {
        if (stopped()) {
            return;
        }
        if (audio == null || !audio.isFile()) {
            Log.e(TAG, "音频文件不存在: " + audio);
            return;
        }
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) {
            Log.e(TAG, "地址错误: " + url);
            return;
        }
        HttpUrl requestUrl = base.newBuilder()
                .addQueryParameter("lang", LANG)
                .addQueryParameter("appKey", Config.appKey)
                .build();
        Log.e(TAG, "上传: " + item + " " + audio.getPath());
        OkHttpManager.post(requestUrl.toString(), RequestBody.create(WAV, audio), new OkHttpManager.HttpCallBack() {
            @Override
            public void onSuccess(Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    retry("读取结果失败 " + e);
                    return;
                } finally {
                    response.close();
                }
                try {
                    JSONObject object = new JSONObject(body);
                    if (object.optInt("Code", -1) != 0) {
                        Log.e(TAG, "识别失败: " + item + " " + body);
                        return;
                    }
                    errorsInRow.set(0);
                    post(1001, "msg", object.optString("Msg"));
                } catch (JSONException e) {
                    retry("结果格式错误 " + body);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (e instanceof UnknownHostException || e instanceof ConnectException
                        || e instanceof NoRouteToHostException) {
                    Log.e(TAG, "网络不可用: " + e);
                    if (!stopped()) {
                        handler.sendEmptyMessage(4);
                    }
                } else if (e instanceof OkHttpManager.HttpStatusException
                        && ((OkHttpManager.HttpStatusException) e).getCode() < 500) {
                    Log.e(TAG, "请求被拒绝: " + item + " " + e.getMessage());
                } else {
                    retry(String.valueOf(e));
                }
            }
        });
    }

    /**
     * Waits (longer after each error in a row), then asks the caller to send this file again.
     */
    private void retry(String reason) {
        int errors = errorsInRow.incrementAndGet();
        long wait = Math.min(BACKOFF_MAX_MS, BACKOFF_MIN_MS << Math.min(errors - 1, 5));
        Log.e(TAG, "请求异常(" + errors + "): " + item + " " + reason + ", " + wait + "ms 后重新请求");
        try {
            Thread.sleep(wait);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        post(1004, "path", audio.getPath());
    }

    private void post(int what, String key, String value) {
        if (stopped()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("item", item);
        bundle.putString(key, value);
        Message message = Message.obtain(handler, what);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
