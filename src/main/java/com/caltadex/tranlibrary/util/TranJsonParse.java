/*
 * Pulls translated text out of three shapes of translation response: an object with a
 * "trans_result" array, an object with "Code" and "Msg" fields, and a nested JSON array.
 */
package com.caltadex.tranlibrary.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranJsonParse {
    public static String parseTransResult(String json)
    {
        String result = "";
        try
        {
            // Only the "dst" of the first result entry is used. A missing array, an empty array or
            // a parse error leaves the empty string.
            JSONArray transResults = new JSONObject(json).optJSONArray("trans_result");
            if ((transResults != null) && (transResults.length() > 0))
                result = transResults.getJSONObject(0).optString("dst");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String getGoogleMsg(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // optInt returns 0 when "Code" is absent, so a response without it is treated as success.
        int code = jsonObject.optInt("Code");
        if (code == 0) {
            return jsonObject.optString("Msg");
        } else {
            return "";
        }
    }

    // Reads the translated text out of a nested-array response
    public static String getGoogleMsg2(String json) throws JSONException {
        StringBuilder stringBuilder = new StringBuilder();
        // Input that is not a top-level JSON array skips all parsing and returns the empty string.
        if (json.startsWith("[")) {
            JSONArray jsonArray = new JSONArray(json);

            String aStr = jsonArray.getString(5);

            // At each level, an element is entered as an array only if its text contains both
            // brackets.
            if (aStr != null && aStr.contains("[") && aStr.contains("]")) {
                for (int i = 0; i < jsonArray.getJSONArray(5).length(); i++) {
                    String bStr = jsonArray.getJSONArray(5).getString(i);
                    if (bStr != null && bStr.contains("[") && bStr.contains("]")) {
                        JSONArray bArray = jsonArray.getJSONArray(5).getJSONArray(i);

                        String cStr = bArray.getString(2);
                        if (cStr != null && cStr.contains("[") && cStr.contains("]")) {
                            JSONArray cArray = bArray.getJSONArray(2);

                            String dStr = cArray.getString(0);
                            if (dStr != null && dStr.contains("[") && dStr.contains("]")) {
                                // For every entry under index 5, the text at entry[2][0][0] is
                                // appended, and the results are joined with no separator.
                                stringBuilder.append((String) cArray.getJSONArray(0).get(0));
                            }
                        }
                    }
                }

            } else {
                // When index 5 is not an array, the result is the single string at [0][0][0],
                // which is returned directly.
                String fStr = jsonArray.getString(0);
                if (fStr != null && fStr.contains("[") && fStr.contains("]")) {
                    JSONArray fArray = jsonArray.getJSONArray(0);
                    String gStr = fArray.getString(0);
                    if (gStr != null && gStr.contains("[") && gStr.contains("]")) {
                        return fArray.getJSONArray(0).getString(0);
                    }
                }
            }
        }
        // This is empty when no entry under index 5 had the expected nesting.
        return stringBuilder.toString();
    }
}
