/*
 * Stand-in for com.baidu.speech.asr.SpeechConstant of Baidu's speech SDK (the recognition engine behind
 * speech.manager.MyRecognizer), which no registry serves: the event and parameter names the stand-in
 * engine knows.
 */
package com.baidu.speech.asr;

public final class SpeechConstant {
    private SpeechConstant() {
    }

    // Events sent to the engine.
    /** Starts a session; params = JSON of the recognition parameters below. */
    public static final String ASR_START = "asr.start";
    /**
     * Audio of the running session (16 kHz 16-bit little-endian mono PCM in data/offset/length). The real
     * SDK records by itself; in this stand-in the caller feeds what it read.
     */
    public static final String ASR_FEED = "asr.feed";
    /** Ends the audio: the open sentence is finished, then end, finish, (long-speech finish,) exit. */
    public static final String ASR_STOP = "asr.stop";
    /** Drops the session without results; exit follows if one was running. */
    public static final String ASR_CANCEL = "asr.cancel";

    // Events the engine sends.
    public static final String CALLBACK_EVENT_ASR_READY = "asr.ready";
    public static final String CALLBACK_EVENT_ASR_BEGIN = "asr.begin";
    /** params: {"results_recognition":[text],"result_type":"partial_result"|"final_result","best_result":text,"error":0} */
    public static final String CALLBACK_EVENT_ASR_PARTIAL = "asr.partial";
    public static final String CALLBACK_EVENT_ASR_END = "asr.end";
    /** params: {"error":0,"sub_error":0,"desc":"..."} */
    public static final String CALLBACK_EVENT_ASR_FINISH = "asr.finish";
    public static final String CALLBACK_EVENT_ASR_LONG_SPEECH = "asr.long-speech.finish";
    /** params: {"volume-percent":0..100,"volume":RMS} */
    public static final String CALLBACK_EVENT_ASR_VOLUME = "asr.volume";
    public static final String CALLBACK_EVENT_ASR_EXIT = "asr.exit";

    // Recognition parameters (keys of the ASR_START JSON).
    /** Model: 1537 Mandarin, 1737 English, 1837 Sichuanese, 1637 Cantonese (a trailing digit, e.g. 15372, is allowed). */
    public static final String PID = "pid";
    /** 0 = long speech (runs until the audio ends or stop); n &gt; 0 = the session ends after n ms of silence following speech (default 800). */
    public static final String VAD_ENDPOINT_TIMEOUT = "vad.endpoint-timeout";
    /** true: results without punctuation (default false). */
    public static final String DISABLE_PUNCTUATION = "disable-punctuation";
    /** true: volume events (default true). */
    public static final String ACCEPT_AUDIO_VOLUME = "accept-audio-volume";
    /** true: the caller wants the audio handed back (read by the caller, not the engine; default false). */
    public static final String ACCEPT_AUDIO_DATA = "accept-audio-data";
    /** Audio file (WAV or raw PCM, 16 kHz 16-bit mono); absent = microphone. Read by the caller. */
    public static final String IN_FILE = "infile";
    /** VAD model name ("dnn", "touch"); accepted, the stand-in always uses its energy threshold. */
    public static final String VAD = "vad";
    /** 0 online, 2 offline; accepted, the stand-in always uses the plain recogniser. */
    public static final String DECODER = "decoder";
}
