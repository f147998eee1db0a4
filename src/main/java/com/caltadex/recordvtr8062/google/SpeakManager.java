package com.caltadex.recordvtr8062.google;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * 语音播报
 * <p>
 * One app-wide speaker over {@link GoogleSpeak}: {@link #init(Context)} once (MyApplication, main
 * thread, so GoogleSpeak's handler lives on the main looper), then {@link #speak} and
 * {@link #stop}. A new speak replaces the one before (GoogleSpeak has one player and one file).
 */
public class SpeakManager {
    private static final String TAG = "SpeakManager";
    private static SpeakManager instance;
    private GoogleSpeak googleSpeak;

    private SpeakManager() {
    }

    public static synchronized SpeakManager getInstance() {
        if (instance == null) {
            instance = new SpeakManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (googleSpeak != null) {
            googleSpeak.release();
        }
        googleSpeak = new GoogleSpeak();
        googleSpeak.init(context.getApplicationContext());
    }

    /**
     * lang: index into R.array.tran_lang_value. The callback hears onStart, then onPlaying and
     * onStop("end") when the audio played, or onStop("error" / "tts is null" / "") on failure.
     */
    public void speak(String text, int lang, SpeakCallBack callBack) {
        if (googleSpeak == null) {
            Log.e(TAG, "speak: 未初始化");
            if (callBack != null) {
                callBack.onStop("error");
            }
            return;
        }
        if (TextUtils.isEmpty(text)) {
            if (callBack != null) {
                callBack.onStop("tts is null");
            }
            return;
        }
        googleSpeak.stop();
        googleSpeak.speak(text, lang, callBack);
    }

    /**
     * Stops playback; the current callback hears onStop("").
     */
    public void stop() {
        if (googleSpeak != null) {
            googleSpeak.stop();
        }
    }

    public interface SpeakCallBack {
        void onStart();

        void onPlaying();

        void onStop(String reason);
    }
}
