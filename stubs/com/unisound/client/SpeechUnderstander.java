/*
 * Stand-in for com.unisound.client.SpeechUnderstander of the Unisound (云知声) speech SDK, which no
 * registry serves. A plain recogniser session on the shared plain recogniser (standin.PlainRecognizer):
 * it reads the IAudioSource on its own thread, reports events and results to the listener on the main
 * thread (one sentence per voiced stretch, stating its number and start/end time) and ends a session
 * after the silence timeouts. No cloud, no keys: appKey and secret are only kept.
 */
package com.unisound.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PlainRecognizer;

/**
 * Runs each recognition session locally on its own daemon thread per start call; the constructor
 * never uses the Context and drops the secret, and init ignores its JSON and only sets a flag
 * before returning 0. The final "full" result always carries an empty net_nlu array, so no
 * semantic understanding is ever reported, unlike the Unisound SDK, whose understander is meant to
 * put its understanding of the sentence there.
 */
public class SpeechUnderstander {
    private static final String TAG = "SpeechUnderstander";

    // Options (setOption/getOption keys).
    /** Front silence: ms without any speech after the start that end the session (default 3000). */
    private static final int OPT_FRONT_SILENCE = 0;
    /** Back silence: ms of silence after speech that end the session (default 1000). */
    private static final int OPT_BACK_SILENCE = 1;
    /** Language: "cn" Mandarin (default), "en" English, "co" Cantonese. */
    private static final int OPT_LANGUAGE = 1004;
    /** Sample rate of the audio source (default 16000). */
    private static final int OPT_SAMPLE_RATE = 1044;
    /** Read only: volume of the last audio block, 0..100 (Integer). */
    private static final int OPT_VOLUME = 1045;

    private static final int RESULT_ASR = 1201;
    private static final int EVENT_RECORDING_START = 1101;
    private static final int EVENT_RECORDING_STOP = 1102;
    private static final int EVENT_VAD_TIMEOUT = 1103;
    private static final int EVENT_SPEECH_DETECTED = 1104;
    private static final int EVENT_RECOGNITION_END = 1119;
    private static final int EVENT_VOLUME = 1122;

    private static final int ERROR_AUDIO_OPEN = -61001;
    private static final int ERROR_AUDIO_READ = -61002;
    private static final int ERROR_NOT_INIT = -63001;

    private final String appKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Object> options = new HashMap<Integer, Object>();
    private volatile SpeechUnderstanderListener listener;
    private volatile IAudioSource audioSource;
    private volatile int volume;
    private volatile boolean initialised;
    private Session session;

    public SpeechUnderstander(Context context, String appKey, String secret) {
        this.appKey = appKey;
    }

    public void setOption(int key, Object value) {
        synchronized (options) {
            options.put(key, value);
        }
    }

    public Object getOption(int key) {
        if (key == OPT_VOLUME) {
            return Integer.valueOf(volume);
        }
        synchronized (options) {
            return options.get(key);
        }
    }

    public void setListener(SpeechUnderstanderListener listener) {
        this.listener = listener;
    }

    /**
     * Readies the understander (jsonArgs may be empty). Returns 0.
     */
    public int init(String jsonArgs) {
        initialised = true;
        Log.i(TAG, "init: appKey " + appKey);
        return 0;
    }

    public void setAudioSource(IAudioSource source) {
        this.audioSource = source;
    }

    /**
     * Starts a session on the audio source; a running session is stopped first.
     */
    public void start() {
        if (!initialised) {
            postError(ERROR_NOT_INIT, "未初始化");
            return;
        }
        Session old;
        Session fresh;
        synchronized (this) {
            old = session;
            fresh = new Session(audioSource, intOption(OPT_SAMPLE_RATE, 16000), language(),
                    intOption(OPT_FRONT_SILENCE, 3000), intOption(OPT_BACK_SILENCE, 1000));
            session = fresh;
        }
        if (old != null) {
            old.finish();
        }
        fresh.thread.start();
    }

    /**
     * Stops recording; the open sentence and the session's end events follow on the main thread.
     * Returns once the audio source is closed. Nothing happens when no session runs.
     */
    public void stop() {
        Session old;
        synchronized (this) {
            old = session;
            session = null;
        }
        if (old != null) {
            old.finish();
        }
    }

    private int intOption(int key, int def) {
        Object v = getOption(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    private String language() {
        Object v = getOption(OPT_LANGUAGE);
        String lang = v == null ? "cn" : v.toString().trim().toLowerCase();
        if (lang.startsWith("en")) {
            return "en-US";
        }
        if (lang.startsWith("co") || lang.startsWith("yue")) {
            return "yue-Hant-HK";
        }
        return "cmn-Hans-CN";
    }

    private void postEvent(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SpeechUnderstanderListener l = listener;
                if (l != null) {
                    l.onEvent(type, 0);
                }
            }
        });
    }

    private void postResult(final String json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SpeechUnderstanderListener l = listener;
                if (l != null) {
                    l.onResult(RESULT_ASR, json);
                }
            }
        });
    }

    private void postError(final int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", code);
            json.put("errorMsg", message);
        } catch (JSONException ignored) {
        }
        final String text = json.toString();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SpeechUnderstanderListener l = listener;
                if (l != null) {
                    l.onError(code, text);
                }
            }
        });
    }

    private static String asrJson(String type, String text, boolean withNlu) {
        JSONObject json = new JSONObject();
        try {
            JSONObject item = new JSONObject();
            item.put("result_type", type);
            item.put("recognition_result", text);
            json.put("net_asr", new JSONArray().put(item));
            if (withNlu) {
                json.put("net_nlu", new JSONArray());
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    private final class Session implements Runnable {
        final Thread thread;
        private final IAudioSource source;
        private final int sampleRate;
        private final String lang;
        private final int frontMs;
        private final int backMs;
        private volatile boolean stopRequested;

        Session(IAudioSource source, int sampleRate, String lang, int frontMs, int backMs) {
            this.source = source;
            this.sampleRate = sampleRate > 0 ? sampleRate : 16000;
            this.lang = lang;
            this.frontMs = frontMs;
            this.backMs = backMs;
            this.thread = new Thread(this, TAG);
            thread.setDaemon(true);
        }

        void finish() {
            stopRequested = true;
            if (thread == Thread.currentThread()) {
                return;
            }
            boolean interrupted = false;
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            if (stopRequested) {
                return;
            }
            if (source == null || source.openAudioIn() != 0) {
                postError(ERROR_AUDIO_OPEN, "录音设备打开失败");
                return;
            }
            postEvent(EVENT_RECORDING_START);
            PlainRecognizer recognizer = new PlainRecognizer(sampleRate, lang);
            StringBuilder all = new StringBuilder();
            byte[] buf = new byte[sampleRate * 2 / 10];
            long startedAt = System.nanoTime();
            long bytes = 0;
            long silentBytes = 0;
            boolean speech = false;
            String lastPartial = null;
            boolean failed = false;
            while (!stopRequested) {
                int n = source.readData(buf, buf.length);
                if (n < 0) {
                    failed = !stopRequested;
                    break;
                }
                if (n == 0) {
                    continue;
                }
                bytes += n;
                List<String> sentences = recognizer.feed(buf, 0, n);
                volume = Math.round(recognizer.lastVolume());
                postEvent(EVENT_VOLUME);
                String partial = recognizer.partial();
                if (!speech && (partial != null || !sentences.isEmpty())) {
                    speech = true;
                    postEvent(EVENT_SPEECH_DETECTED);
                }
                for (String s : sentences) {
                    all.append(s);
                    lastPartial = null;
                    postResult(asrJson("partial", s, false));
                }
                if (partial != null && !partial.equals(lastPartial)) {
                    lastPartial = partial;
                    postResult(asrJson("change", partial, false));
                }
                if (partial != null || !sentences.isEmpty()) {
                    silentBytes = 0;
                } else {
                    silentBytes += n;
                }
                long silentMs = silentBytes * 1000 / (sampleRate * 2);
                boolean timeout = speech
                        ? partial == null && PlainRecognizer.HANGOVER_MS + silentMs >= backMs
                        : bytes * 1000 / (sampleRate * 2) >= frontMs;
                if (timeout) {
                    postEvent(EVENT_VAD_TIMEOUT);
                    break;
                }
                // An audio source that does not block is read no faster than real time.
                long wait = bytes * 1000 / (sampleRate * 2) - (System.nanoTime() - startedAt) / 1000000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            source.closeAudioIn();
            volume = 0;
            if (failed) {
                postError(ERROR_AUDIO_READ, "录音设备读取失败");
                return;
            }
            postEvent(EVENT_RECORDING_STOP);
            for (String s : recognizer.finish()) {
                all.append(s);
                postResult(asrJson("partial", s, false));
            }
            if (all.length() > 0) {
                postResult(asrJson("full", all.toString(), true));
            }
            postEvent(EVENT_RECOGNITION_END);
        }
    }
}
