/*
 * Stand-in for com.iflytek.cloud.UnderstanderResult of the iFlytek (讯飞) speech SDK, which no registry
 * serves.
 */
package com.iflytek.cloud;

/**
 * One result: JSON {"sn":n,"ls":last,"rc":4,"text":sentence}. rc 4 = no semantic service matched (the
 * stand-in understands no words: text is the plain recogniser's sentence); the session's last result
 * ("ls":true) may have an empty text.
 */
public class UnderstanderResult {
    private final String result;

    public UnderstanderResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
