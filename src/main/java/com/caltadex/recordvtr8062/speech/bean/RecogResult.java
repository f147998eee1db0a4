/*
 * Turns one JSON parameter string from the recognition engine into a read-only result. parseJson
 * fills the fields, and the predicates classify the result as an error, a final result or a
 * partial result. The raw text is kept too, so listeners can read keys this class does not expose.
 */
package com.caltadex.recordvtr8062.speech.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 识别引擎一次回调的结果（引擎的 JSON 参数解析后的样子）。
 * 例：{"results_recognition":["第1句，0.50秒至1.70秒。"],"result_type":"final_result","best_result":"…","error":0}
 * 或结束时 {"error":0,"sub_error":0,"desc":"…"}。
 */
public class RecogResult {
    private static final int ERROR_NONE = 0;

    private String origalJson;
    private String[] resultsRecognition;
    private String resultType;
    private String desc;
    /**
     * The value starts at -1 so that a null input counts as an error. parseJson overwrites it with
     * 0 when the key is absent.
     */
    private int error = -1;
    private int subError = -1;

    /**
     * 解析引擎的 JSON；JSON 无法解析时 error 为 -1，其余为空。
     */
    public static RecogResult parseJson(String jsonStr) {
        RecogResult result = new RecogResult();
        result.origalJson = jsonStr;
        if (jsonStr == null) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing error key means success. For example, {"result_type":"partial_result"}
            // gives error 0 and subError 0.
            int error = json.optInt("error", ERROR_NONE);
            int subError = json.optInt("sub_error", ERROR_NONE);
            result.error = error;
            result.subError = subError;
            result.desc = json.optString("desc", null);
            result.resultType = json.optString("result_type", null);
            JSONArray arr = json.optJSONArray("results_recognition");
            if (arr != null) {
                String[] texts = new String[arr.length()];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = arr.getString(i);
                }
                result.resultsRecognition = texts;
            }
        } catch (JSONException e) {
            // Any JSON failure, including one while reading the candidate list, forces both codes
            // to -1. In that case resultType and desc keep whatever was already read, and
            // resultsRecognition stays null.
            result.error = -1;
            result.subError = -1;
        }
        return result;
    }

    public boolean hasError() {
        return error != ERROR_NONE;
    }

    /**
     * A null resultType, as after null or malformed input, is neither final nor partial.
     */
    public boolean isFinalResult() {
        return "final_result".equals(resultType);
    }

    public boolean isPartialResult() {
        return "partial_result".equals(resultType);
    }

    public String getOrigalJson() {
        return origalJson;
    }

    /**
     * 候选结果，第一个最好；没有时为 null
     */
    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public String getResultType() {
        return resultType;
    }

    public String getDesc() {
        return desc;
    }

    public int getError() {
        return error;
    }

    public int getSubError() {
        return subError;
    }
}
