/*
 * Wraps the iFlytek SpeechUnderstander for one recognition session at a time and turns its
 * callbacks into calls on a caller-supplied UnderVolListener. The constructor creates the
 * understander and sets its parameters once. startUnderstander then opens a session that reports
 * to mUnderstanderListener, and stopUnderstanding ends recording while results keep arriving. Each
 * result's raw JSON is forwarded first, then its non-empty "text", then a resultError if its rc
 * signals failure. SDK errors are split between netError for the three network codes and
 * resultError for everything else. If creation returned null, every start reports
 * ERROR_COMPONENT_NOT_INSTALLED and stop does nothing.
 */
package com.caltadex.recordvtr8062.speech.xunfei;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讯飞语义理解（听写）：startUnderstander 开始录音识别，stopUnderstanding 停止。结果一段一段地交给
 * UnderVolListener（主线程）：音量、每段文字、原始 JSON、网络错误和其他错误。需要先在 Application 中
 * SpeechUtility.createUtility。
 */
public class SpeechManager {
    private static final String TAG = "SpeechManager";

    /**
     * Receives every SDK callback and every start failure; it is fixed at construction.
     */
    private final UnderVolListener underVolListener;
    /**
     * Null when createUnderstander failed; startUnderstander and stopUnderstanding both check for
     * this.
     */
    private SpeechUnderstander mSpeechUnderstander;

    public SpeechManager(Context context, UnderVolListener underVolListener) {
        this.underVolListener = underVolListener;
        // Instance field initializers run before the constructor body, so mInitListener and
        // mUnderstanderListener are already set when they are passed to the SDK.
        mSpeechUnderstander = SpeechUnderstander.createUnderstander(context, mInitListener);
        if (mSpeechUnderstander == null) {
            Log.e(TAG, "语义理解创建失败，SpeechUtility 未初始化");
        } else {
            // Parameters are applied once, and only when creation succeeded; later sessions reuse
            // them.
            setParam();
        }
    }

    /**
     * 识别参数：普通话，前端点 5 秒，后端点 1.8 秒，带标点
     */
    private void setParam() {
        mSpeechUnderstander.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        mSpeechUnderstander.setParameter(SpeechConstant.ACCENT, "mandarin");
        mSpeechUnderstander.setParameter(SpeechConstant.VAD_BOS, "5000");
        mSpeechUnderstander.setParameter(SpeechConstant.VAD_EOS, "1800");
        mSpeechUnderstander.setParameter(SpeechConstant.ASR_PTT, "1");
    }

    /**
     * 开始录音识别（正在识别时重新开始）
     */
    public void startUnderstander() {
        if (mSpeechUnderstander == null) {
            // A missing engine is reported through the same resultError path as SDK codes, so the
            // caller handles it like any other failure.
            underVolListener.resultError(ErrorCode.ERROR_COMPONENT_NOT_INSTALLED);
            return;
        }
        // A non-success return from startUnderstanding is reported synchronously here, and in that
        // case the session's callbacks are not what reports the failure.
        int ret = mSpeechUnderstander.startUnderstanding(mUnderstanderListener);
        if (ret != ErrorCode.SUCCESS) {
            Log.e(TAG, "语义理解失败，错误码：" + ret);
            underVolListener.resultError(ret);
        }
    }

    /**
     * 停止录音，剩下的结果随后回调
     */
    public void stopUnderstanding() {
        if (mSpeechUnderstander != null) {
            mSpeechUnderstander.stopUnderstanding();
        }
    }

    /**
     * A failed init is only logged and is not forwarded to underVolListener.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "speechUnderstanderListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                Log.e(TAG, "初始化失败，错误码：" + code);
            }
        }
    };

    private SpeechUnderstanderListener mUnderstanderListener = new SpeechUnderstanderListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Only the volume level is passed on; the audio bytes are dropped.
            underVolListener.getVolNum(volume);
        }

        @Override
        public void onBeginOfSpeech() {
            Log.d(TAG, "开始说话");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "结束说话");
        }

        @Override
        public void onResult(UnderstanderResult result) {
            // Null or empty results are dropped without notifying the listener.
            if (result == null) {
                Log.d(TAG, "识别结果不正确。");
                return;
            }
            String json = result.getResultString();
            if (TextUtils.isEmpty(json)) {
                return;
            }
            Log.d(TAG, "onResult: " + json);
            // The raw JSON goes out before parsing, so getJson still fires when the parse below
            // fails.
            underVolListener.getJson(json);
            try {
                JSONObject obj = new JSONObject(json);
                // optString gives "" when "text" is absent, so getUnderMessage is called only for
                // real text.
                String text = obj.optString("text");
                if (!TextUtils.isEmpty(text)) {
                    underVolListener.getUnderMessage(text);
                }
                // rc：0 成功，4 没有匹配的语义（只有文字），其他为请求出错
                int rc = obj.optInt("rc", 0);
                // A result without "rc" counts as success because of the default of 0. For example
                // rc 4 gives only the text, while rc 3 gives the text and then resultError(3).
                if (rc != 0 && rc != 4) {
                    underVolListener.resultError(rc);
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged; the caller has already received it through
                // getJson.
                Log.e(TAG, "结果解析失败：" + json);
            }
        }

        @Override
        public void onError(SpeechError error) {
            int code = error.getErrorCode();
            Log.e(TAG, "onError: " + error.getErrorDescription() + "，错误码：" + code);
            // The three network codes reach netError without the code; every other code reaches
            // resultError with it.
            if (code == ErrorCode.ERROR_NO_NETWORK || code == ErrorCode.ERROR_NETWORK_TIMEOUT
                    || code == ErrorCode.ERROR_NET_EXCEPTION) {
                underVolListener.netError();
            } else {
                underVolListener.resultError(code);
            }
        }
    };

    public interface UnderVolListener {
        /**
         * 音量 0..30
         */
        void getVolNum(int num);

        /**
         * 一段识别文字
         */
        void getUnderMessage(String message);

        /**
         * 网络错误
         */
        void netError();

        /**
         * 其他错误（错误码）
         */
        void resultError(int status);

        /**
         * 每个结果的原始 JSON
         */
        void getJson(String jsonStr);
    }
}
