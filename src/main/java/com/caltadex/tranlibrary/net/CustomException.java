/*
 * Maps any Throwable to an ApiException that carries a numeric code and the throwable's message,
 * and holds the codes that the translation and speech code reports. Parse failures give 1001,
 * connection, unknown-host and timeout failures give 1002, and everything else gives 1000.
 */
package com.caltadex.tranlibrary.net;

import android.net.ParseException;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class CustomException {

    public static final int UNKNOWN = 1000;    //未知错误

    public static final int PARSE_ERROR = 1001;   //解析错误

    public static final int NETWORK_ERROR = 1002;   //网络错误

    public static final int HTTP_ERROR = 1003;   //协议出错

    /**
     * handleException never produces TTS_ERROR or TRAN_ERROR. Callers build them directly: one for
     * a failed speech reply, the other for repeated unparsable translations.
     */
    public static final int TTS_ERROR = 100;

    public static final int TRAN_ERROR = 101;

    public static ApiException handleException(Throwable e) {
        ApiException ex;
        if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            ex = new ApiException(PARSE_ERROR, e.getMessage());
        } else if (e instanceof ConnectException) {
            ex = new ApiException(NETWORK_ERROR, e.getMessage());
        } else if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            ex = new ApiException(NETWORK_ERROR, e.getMessage());
        } else {
            ex = new ApiException(UNKNOWN, e.getMessage());
        }

        return ex;
    }

}
