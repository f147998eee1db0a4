/*
 * Builds request URLs for text translation, a token lookup and text-to-speech, plus a parameter
 * map for translation. Requests to the own handler carry a millisecond timestamp and a sign value,
 * which signByMD5 makes as the MD5 hex of the key joined with that same timestamp. The translate
 * URL goes to Google's public endpoint instead when NetConstant.type is 0 and the target is not
 * yue-Hant-HK. Nothing is sent here; callers issue the URLs.
 */
package com.caltadex.tranlibrary.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 翻译控制
 */
public class GoogleVoiceControl {
    /**
     * Prefix hashed ahead of the timestamp in every sign value, so changing it changes every
     * signature.
     */
    private static final String _KEY="YOUR_SIGN_KEY";
    /**
     * Base of every handler URL. It already ends in '?', so the builders append the first
     * parameter directly.
     */
    private static final String _URL="http://translate.vendor.example/Translate/Handler.ashx?";
    /**
     * The text is appended without URL encoding, unlike in the other builders.
     */
    public static  String googleTranslateTk(String text) {
        StringBuilder builder = new StringBuilder(_URL);
        builder.append("action=tk&text=");
        builder.append(text);
        return builder.toString();
    }
    /**
     * 翻译语音文字
     */
    public static String googleTranslateControl(String fromLan, String toLan, String text) {

        // One read supplies both the hash input and the time parameter, so the two always match.
        long time =System.currentTimeMillis();
        String sign =  signByMD5(_KEY+time);
        String url="";
        String from = "cmn-Hans-CN";
        String to = "en-US";
        // Both codes must be non-empty to override the defaults. If only one is given, both
        // defaults stay, giving cmn-Hans-CN to en-US.
        if (!TextUtils.isEmpty(fromLan) && !TextUtils.isEmpty(toLan)) {
            from = fromLan;
            to = toLan;
        }
        // Google's endpoint is used only when type is 0 and the target is not yue-Hant-HK.
        // Cantonese targets and any other type go to the own handler. In both forms the language
        // codes are inserted without encoding.
        if (NetConstant.type == 0){
            if (!to.equals("yue-Hant-HK")){
                try {
                    // The token is read from NetConstant.tk at call time, and only q is
                    // URL-encoded as UTF-8.
                    url = "https://translate.google.cn/translate_a/single?client=gtx&sl=" + from + "&tl=" + to
                            + "&hl=en&dt=at&dt=bd&dt=ex&dt=ld&dt=md&dt=qca&dt=rw&dt=rm&dt=ss&dt=t&ie=UTF-8&oe=UTF-8&otf=1&ssel=0&tsel=0&kc=1&tk=" + NetConstant.tk
                            + "&q=" + URLEncoder.encode(text, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // The fallback puts the text in raw instead of failing, so a URL is returned
                    // in every case.
                    e.printStackTrace();
                    url = "https://translate.google.cn/translate_a/single?client=gtx&sl=" + from + "&tl=" + to
                            + "&hl=en&dt=at&dt=bd&dt=ex&dt=ld&dt=md&dt=qca&dt=rw&dt=rm&dt=ss&dt=t&ie=UTF-8&oe=UTF-8&otf=1&ssel=0&tsel=0&kc=1&tk=" + NetConstant.tk
                            + "&q=" + text;
                }
                Log.i("tran", "googleTranslateControl: https://translate.google.cn");

            }else {
                try {
                    url =_URL+"action=getTransRes&sign="+sign+"&time="+time+"&sLang="+from+"&aLang="+to+"&text="+  URLEncoder.encode(text,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    url =_URL+"action=getTransRes&sign="+sign+"&time="+time+"&sLang="+from+"&aLang="+to+"&text="+text;
                }

                Log.i("tran", "googleTranslateControl: http://translate.vendor.example/Translate/Handler.ashx?");
            }


        }else {
            try {
                url =_URL+"action=getTransRes&sign="+sign+"&time="+time+"&sLang="+from+"&aLang="+to+"&text="+  URLEncoder.encode(text,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url =_URL+"action=getTransRes&sign="+sign+"&time="+time+"&sLang="+from+"&aLang="+to+"&text="+text;
            }

            Log.i("tran", "googleTranslateControl: http://translate.vendor.example/Translate/Handler.ashx?");
        }
        return url;
    }

    /**
     *
     * 签名
     */
    private static  String signByMD5(String str){
        byte[] bytes = null;
        try {
            bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each byte is masked with 255 to get 0..255 and left-padded to two hex digits. For
        // example, byte -1 gives ff and byte 10 gives 0a, so the 16-byte digest becomes 32
        // characters.
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        int length = bytes.length;

        for(int index = 0; index < length; ++index) {
            byte i = bytes[index];
            if((i & 255) < 16) {
                hex.append("0");
            }

            hex.append(Integer.toHexString(i & 255));
        }

        return hex.toString().toLowerCase();
    }



    /**
     * Holds the same signed getTransRes parameters as the URL form, with the languages fixed to
     * cmn-Hans-CN to en-US and the text left unencoded. time is stored as a Long.
     */
    public static Map<String,Object> googleTranslateControl(String text) {
        Map<String,Object> map = new HashMap<>();
        long time =System.currentTimeMillis();
        String sign =  signByMD5(_KEY+time);
        map.put("action","getTransRes");
        map.put("sign",sign);
        map.put("time",time);
        map.put("sLang","cmn-Hans-CN");
        map.put("aLang","en-US");
        map.put("text",text);
        return map;

    }

    /**
     * TTS
     */
    public static String googleTtsControl(String voiceLanguage, String voiceText) {
        // Uses the same key-plus-time signature as translation. action=getTTS names the operation,
        // speed is fixed at 1, and only the text is URL-encoded.
        long time =System.currentTimeMillis();
        String sign =  signByMD5(_KEY+time);
        String url;
        try {
            url = _URL+"action=getTTS&sign="+sign+"&time="+time+"&sLang="+voiceLanguage+"&text="+ URLEncoder.encode(voiceText,"UTF-8") +"&speed=1";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = _URL+"action=getTTS&sign="+sign+"&time="+time+"&sLang="+voiceLanguage+"&text="+ voiceText+ "&speed=1";
        }
        return url;
    }


}
