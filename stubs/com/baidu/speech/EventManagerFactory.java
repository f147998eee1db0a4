/*
 * Stand-in for com.baidu.speech.EventManagerFactory of Baidu's speech SDK, the recognition engine behind
 * speech.manager.MyRecognizer (pids 1537/1737/1837/1637), which no registry serves. create(ctx, "asr")
 * gives a plain engine on the shared plain recogniser (standin.PlainRecognizer): it takes the audio its
 * caller feeds, reports volume, speech start, interim and final results (one sentence per voiced
 * stretch, stating its number and start/end time) and the end of the session. Like the SDK's online
 * models it needs the network: without one a session ends at once with error 2, sub-error 2100. It
 * understands no words.
 */
package com.baidu.speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlainRecognizer;

public final class EventManagerFactory {
    private EventManagerFactory() {
    }

    /**
     * @param name "asr" (the only engine of this stand-in)
     */
    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            throw new IllegalArgumentException("unknown engine " + name);
        }
        return new AsrEngine(context);
    }

    /**
     * One session at a time; events are handled and answered synchronously on the sender's thread.
     */
    private static final class AsrEngine implements EventManager {
        private static final int SAMPLE_RATE = 16000;
        private static final int DEFAULT_ENDPOINT_MS = 800;

        private final Context context;
        private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

        private PlainRecognizer recognizer;
        private boolean begun;
        private String lastPartial;
        private boolean longSpeech;
        private int endpointMs;
        private boolean noPunctuation;
        private boolean acceptVolume;
        private long silentSamples;

        AsrEngine(Context context) {
            this.context = context;
        }

        @Override
        public void registerListener(EventListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public synchronized void send(String name, String params, byte[] data, int offset, int length) {
            if (SpeechConstant.ASR_START.equals(name)) {
                start(params);
            } else if (SpeechConstant.ASR_FEED.equals(name)) {
                // Audio reaches this engine only through the feed event, unlike the SDK, which
                // records from the microphone or the infile itself, so a session that no caller
                // feeds emits ready and then nothing until stop or cancel.
                feed(data, offset, length);
            } else if (SpeechConstant.ASR_STOP.equals(name)) {
                stop();
            } else if (SpeechConstant.ASR_CANCEL.equals(name)) {
                if (recognizer != null) {
                    recognizer = null;
                    emit(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
                }
            }
        }

        private void start(String params) {
            JSONObject p;
            try {
                p = params == null ? new JSONObject() : new JSONObject(params);
            } catch (JSONException e) {
                p = new JSONObject();
            }
            int pid = p.optInt(SpeechConstant.PID, 15372);
            endpointMs = p.optInt(SpeechConstant.VAD_ENDPOINT_TIMEOUT, DEFAULT_ENDPOINT_MS);
            longSpeech = endpointMs <= 0;
            noPunctuation = p.optBoolean(SpeechConstant.DISABLE_PUNCTUATION, false);
            acceptVolume = p.optBoolean(SpeechConstant.ACCEPT_AUDIO_VOLUME, true);
            if (!networkAvailable()) {
                // Online recognition: with no network the SDK ends the session with 2 / 2100.
                recognizer = null;
                JSONObject f = new JSONObject();
                try {
                    f.put("error", 2);
                    f.put("sub_error", 2100);
                    f.put("desc", "Network is not available.");
                } catch (JSONException ignored) {
                }
                emit(SpeechConstant.CALLBACK_EVENT_ASR_FINISH, f.toString());
                emit(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
                return;
            }
            recognizer = new PlainRecognizer(SAMPLE_RATE, languageOf(pid));
            begun = false;
            lastPartial = null;
            silentSamples = 0;
            emit(SpeechConstant.CALLBACK_EVENT_ASR_READY, null);
        }

        private void feed(byte[] data, int offset, int length) {
            if (recognizer == null || data == null || length <= 0) {
                return;
            }
            List<String> sentences = recognizer.feed(data, offset, length);
            if (acceptVolume) {
                JSONObject v = new JSONObject();
                try {
                    v.put("volume-percent", Math.round(recognizer.lastVolume()));
                    v.put("volume", (int) Math.round(rms(data, offset, length)));
                } catch (JSONException ignored) {
                }
                emit(SpeechConstant.CALLBACK_EVENT_ASR_VOLUME, v.toString());
            }
            String partial = recognizer.partial();
            if (!begun && (partial != null || !sentences.isEmpty())) {
                begun = true;
                emit(SpeechConstant.CALLBACK_EVENT_ASR_BEGIN, null);
            }
            for (String s : sentences) {
                lastPartial = null;
                emitResult(s, "final_result");
            }
            if (partial != null && !partial.equals(lastPartial)) {
                lastPartial = partial;
                emitResult(partial, "partial_result");
            }
            if (partial != null || !sentences.isEmpty()) {
                silentSamples = 0;
            } else {
                silentSamples += length / 2;
            }
            // Short-speech mode: the session ends by itself once enough silence follows speech (the
            // recogniser has already waited its hang-over before closing the sentence).
            if (!longSpeech && begun && partial == null
                    && PlainRecognizer.HANGOVER_MS + silentSamples * 1000 / SAMPLE_RATE >= endpointMs) {
                stop();
            }
        }

        private void stop() {
            if (recognizer == null) {
                return;
            }
            for (String s : recognizer.finish()) {
                if (!begun) {
                    begun = true;
                    emit(SpeechConstant.CALLBACK_EVENT_ASR_BEGIN, null);
                }
                emitResult(s, "final_result");
            }
            recognizer = null;
            emit(SpeechConstant.CALLBACK_EVENT_ASR_END, null);
            JSONObject f = new JSONObject();
            try {
                f.put("error", 0);
                f.put("sub_error", 0);
                f.put("desc", "Speech Recognize success.");
            } catch (JSONException ignored) {
            }
            emit(SpeechConstant.CALLBACK_EVENT_ASR_FINISH, f.toString());
            if (longSpeech) {
                emit(SpeechConstant.CALLBACK_EVENT_ASR_LONG_SPEECH, null);
            }
            emit(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
        }

        private boolean networkAvailable() {
            ConnectivityManager cm = context == null ? null
                    : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        private void emitResult(String text, String type) {
            if (noPunctuation) {
                text = text.replace("，", " ").replace("。", "").replace(", ", " ");
                if (text.endsWith(".")) {
                    text = text.substring(0, text.length() - 1);
                }
            }
            JSONObject r = new JSONObject();
            try {
                r.put("results_recognition", new JSONArray().put(text));
                r.put("result_type", type);
                r.put("best_result", text);
                r.put("error", 0);
            } catch (JSONException ignored) {
            }
            emit(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, r.toString());
        }

        private void emit(String name, String params) {
            for (EventListener l : listeners) {
                l.onEvent(name, params, null, 0, 0);
            }
        }

        private static String languageOf(int pid) {
            int model = pid >= 10000 ? pid / 10 : pid;
            switch (model) {
                case 1737:
                    return "en-US";
                case 1637:
                    return "yue-Hant-HK";
                case 1837:
                    return "cmn-Hans-CN-sichuan";
                default:
                    return "cmn-Hans-CN";
            }
        }

        private static double rms(byte[] data, int offset, int length) {
            int samples = length / 2;
            if (samples == 0) {
                return 0;
            }
            double sum = 0;
            for (int i = 0; i < samples; i++) {
                int s = (short) ((data[offset + 2 * i] & 0xFF) | (data[offset + 2 * i + 1] << 8));
                sum += (double) s * s;
            }
            return Math.sqrt(sum / samples);
        }
    }
}
