/*
 * Stand-in for com.iflytek.cloud.ErrorCode of the iFlytek (讯飞) speech SDK, which no registry serves:
 * the codes the stand-in reports.
 */
package com.iflytek.cloud;

public final class ErrorCode {
    private ErrorCode() {
    }

    public static final int SUCCESS = 0;
    /** No speech before the front-silence timeout (VAD_BOS). */
    public static final int MSP_ERROR_NO_DATA = 10118;
    /** Network errors (the stand-in works offline and never reports them). */
    public static final int ERROR_NO_NETWORK = 20001;
    public static final int ERROR_NETWORK_TIMEOUT = 20002;
    public static final int ERROR_NET_EXCEPTION = 20003;
    /** The microphone could not be opened or read. */
    public static final int ERROR_AUDIO_RECORD = 20006;
    /** SpeechUtility.createUtility has not run. */
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;
}
