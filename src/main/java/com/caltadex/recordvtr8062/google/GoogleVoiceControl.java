package com.caltadex.recordvtr8062.google;

import com.caltadex.recordvtr8062.manager.OkHttpManager;

/**
 * 翻译和语音合成请求
 * <p>
 * The URLs (vendor host, action, sign, time, language codes, URL-encoded text) come from
 * tranlibrary's {@link com.caltadex.tranlibrary.net.GoogleVoiceControl}; this class sends them
 * through {@link OkHttpManager}. Both calls are synchronous: the callback has run on the caller's
 * thread when the method returns, so callers must be worker threads.
 */
public class GoogleVoiceControl {

    /**
     * 翻译: reply {@code {"Code":0,"Msg":<translation>}}
     */
    public static void googleTranslateControl(String from, String to, String text, OkHttpManager.HttpCallBack callBack) {
        String url = com.caltadex.tranlibrary.net.GoogleVoiceControl.googleTranslateControl(from, to, text);
        OkHttpManager.get(url, callBack);
    }

    /**
     * 语音合成: reply {@code {"Code":0,"Msg":<Base64 audio>}}
     */
    public static void googleTtsControl(String lang, String text, OkHttpManager.HttpCallBack callBack) {
        String url = com.caltadex.tranlibrary.net.GoogleVoiceControl.googleTtsControl(lang, text);
        OkHttpManager.get(url, callBack);
    }
}
