package com.caltadex.recordvtr8062.tool;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回解析
 */
public class JsonParse {

    /**
     * Reply {@code {"Code":0,"Msg":"..."}} (Code as number or text): Msg when Code is 0, otherwise
     * "" (also for a missing Code, empty or malformed JSON).
     */
    public static String getGoogleMsg(String json) {
        if (json == null || json.trim().isEmpty()) {
            return "";
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object.optInt("Code", -1) == 0) {
                return object.optString("Msg");
            }
            Log.e("JsonParse", "getGoogleMsg: Code = " + object.opt("Code") + " " + object.optString("Msg"));
        } catch (JSONException e) {
            Log.e("JsonParse", "getGoogleMsg: " + e.getLocalizedMessage());
        }
        return "";
    }
}
