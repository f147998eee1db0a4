/*
 * Stand-in for com.iflytek.cloud.SpeechUtility of the iFlytek (讯飞) speech SDK, which no registry serves.
 * createUtility keeps the application context and the "key=value,key=value" parameters (appid is only
 * kept, never checked); SpeechUnderstander.createUnderstander needs it to have run, as in the SDK.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {
    private static volatile SpeechUtility utility;

    private final Context context;
    private final Map<String, String> params = new HashMap<String, String>();

    private SpeechUtility(Context context, String params) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    this.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    /**
     * Creates the process-wide utility (again replaces it), e.g. with "appid=...".
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }

    /**
     * The utility, or null before createUtility.
     */
    public static SpeechUtility getUtility() {
        return utility;
    }

    Context getContext() {
        return context;
    }
}
