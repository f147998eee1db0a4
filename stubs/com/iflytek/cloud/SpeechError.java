/*
 * Stand-in for com.iflytek.cloud.SpeechError of the iFlytek (讯飞) speech SDK, which no registry serves.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        super(description + "（错误码：" + errorCode + "）");
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return description;
    }
}
