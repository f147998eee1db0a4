/*
 * Stand-in for com.iflytek.cloud.SpeechConstant of the iFlytek (讯飞) speech SDK, which no registry
 * serves: the parameter names the stand-in understander reads.
 */
package com.iflytek.cloud;

public final class SpeechConstant {
    private SpeechConstant() {
    }

    /** "zh_cn" (default) or "en_us". */
    public static final String LANGUAGE = "language";
    /** With zh_cn: "mandarin" (default), "cantonese", "lmz" (Sichuanese). */
    public static final String ACCENT = "accent";
    /** Front silence in ms: no speech for this long ends the session with error 10118 (default 5000). */
    public static final String VAD_BOS = "vad_bos";
    /** Back silence in ms: this much silence after speech ends the session (default 1800). */
    public static final String VAD_EOS = "vad_eos";
    /** "1" results with punctuation (default), "0" without. */
    public static final String ASR_PTT = "asr_ptt";
}
