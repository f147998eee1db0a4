/*
 * Stand-in for com.iflytek.cloud.SpeechUnderstander of the iFlytek (讯飞) speech SDK, which no registry
 * serves. A plain recogniser session on the shared plain recogniser (standin.PlainRecognizer): it records
 * from the microphone (AudioRecord, 16 kHz mono) on its own thread and reports on the main thread the
 * volume, the start and end of recording and one result per voiced stretch (a sentence stating its number
 * and start/end time). No cloud and no semantics.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PlainRecognizer;

public class SpeechUnderstander {
    private static final int SAMPLE_RATE = 16000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private Session session;

    private SpeechUnderstander() {
    }

    /**
     * The understander, or null when SpeechUtility.createUtility has not run (as in the SDK).
     * The init listener (may be null) is told SUCCESS on the main thread.
     */
    public static SpeechUnderstander createUnderstander(Context context, final InitListener listener) {
        if (SpeechUtility.getUtility() == null) {
            return null;
        }
        SpeechUnderstander understander = new SpeechUnderstander();
        if (listener != null) {
            understander.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return understander;
    }

    /**
     * Sets a parameter (names in {@link SpeechConstant}); null removes it. Returns true.
     */
    public boolean setParameter(String key, String value) {
        synchronized (params) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
        return true;
    }

    /**
     * Starts recording and recognising; a running session is cancelled first. Returns
     * {@link ErrorCode#SUCCESS}; a microphone failure is reported through onError.
     */
    public int startUnderstanding(SpeechUnderstanderListener listener) {
        Session old;
        Session fresh;
        synchronized (this) {
            old = session;
            fresh = new Session(listener, param(SpeechConstant.LANGUAGE, "zh_cn"),
                    param(SpeechConstant.ACCENT, "mandarin"), intParam(SpeechConstant.VAD_BOS, 5000),
                    intParam(SpeechConstant.VAD_EOS, 1800), !"0".equals(param(SpeechConstant.ASR_PTT, "1")));
            session = fresh;
        }
        if (old != null) {
            old.end(true);
        }
        fresh.thread.start();
        return ErrorCode.SUCCESS;
    }

    /**
     * Stops recording; the end of speech and the last results follow on the main thread. Nothing
     * happens when no session runs.
     */
    public void stopUnderstanding() {
        Session old;
        synchronized (this) {
            old = session;
            session = null;
        }
        if (old != null) {
            old.end(false);
        }
    }

    private String param(String key, String def) {
        synchronized (params) {
            String v = params.get(key);
            return v == null ? def : v;
        }
    }

    private int intParam(String key, int def) {
        try {
            return Integer.parseInt(param(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private final class Session implements Runnable {
        final Thread thread;
        private final SpeechUnderstanderListener listener;
        private final String lang;
        private final int bosMs;
        private final int eosMs;
        private final boolean punctuation;
        private volatile boolean stopRequested;
        private volatile boolean cancelled;
        private int sn;

        Session(SpeechUnderstanderListener listener, String language, String accent, int bosMs, int eosMs,
                boolean punctuation) {
            this.listener = listener;
            // Only English, Cantonese and Mandarin are told apart here. Any other accent, such as
            // "lmz", is recognised as Mandarin, whereas the SDK takes that accent value as its own
            // dialect.
            if (language.toLowerCase().startsWith("en")) {
                lang = "en-US";
            } else if ("cantonese".equalsIgnoreCase(accent)) {
                lang = "yue-Hant-HK";
            } else {
                lang = "cmn-Hans-CN";
            }
            this.bosMs = bosMs;
            this.eosMs = eosMs;
            this.punctuation = punctuation;
            thread = new Thread(this, "SpeechUnderstander");
            thread.setDaemon(true);
        }

        /** Ends recording (cancel: nothing more is reported) and waits for the recording thread. */
        void end(boolean cancel) {
            if (cancel) {
                cancelled = true;
            }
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

        private void post(Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && listener != null) {
                        r.run();
                    }
                }
            });
        }

        private void postError(final int code, final String desc) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new SpeechError(code, desc));
                }
            });
        }

        private void postResult(String text, boolean last) {
            if (!punctuation) {
                // ASR_PTT "0" is imitated by stripping commas and full stops from each finished
                // sentence afterwards. Other marks, such as question or exclamation marks, stay in
                // the text, whereas the SDK returns results without punctuation.
                text = text.replace("，", " ").replace("。", "").replace(", ", " ");
                if (text.endsWith(".")) {
                    text = text.substring(0, text.length() - 1);
                }
            }
            JSONObject json = new JSONObject();
            try {
                json.put("sn", ++sn);
                json.put("ls", last);
                // "rc" is fixed at 4 for every result, even one with recognised text. The SDK's
                // understander reports other codes and semantic fields when its service matches
                // the speech.
                json.put("rc", 4);
                json.put("text", text);
            } catch (JSONException ignored) {
            }
            final UnderstanderResult result = new UnderstanderResult(json.toString());
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }

        @Override
        public void run() {
            if (stopRequested) {
                return;
            }
            AudioRecord record = open();
            if (record == null) {
                postError(ErrorCode.ERROR_AUDIO_RECORD, "录音失败");
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBeginOfSpeech();
                }
            });
            PlainRecognizer recognizer = new PlainRecognizer(SAMPLE_RATE, lang);
            boolean speech = false;
            boolean noSpeech = false;
            boolean failed = false;
            byte[] buf = new byte[SAMPLE_RATE * 2 / 10];
            long startedAt = System.nanoTime();
            long bytes = 0;
            long silentBytes = 0;
            while (!stopRequested) {
                int n = record.read(buf, 0, buf.length);
                if (n < 0) {
                    failed = true;
                    break;
                }
                if (n == 0) {
                    continue;
                }
                bytes += n;
                List<String> sentences = recognizer.feed(buf, 0, n);
                final int volume = Math.round(recognizer.lastVolume() * 30 / 100);
                final byte[] data = new byte[n];
                System.arraycopy(buf, 0, data, 0, n);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVolumeChanged(volume, data);
                    }
                });
                String partial = recognizer.partial();
                if (partial != null || !sentences.isEmpty()) {
                    speech = true;
                    silentBytes = 0;
                } else {
                    silentBytes += n;
                }
                for (String s : sentences) {
                    postResult(s, false);
                }
                long ms = bytes * 1000 / (SAMPLE_RATE * 2);
                if (!speech && ms >= bosMs) {
                    noSpeech = true;
                    break;
                }
                if (speech && partial == null
                        && PlainRecognizer.HANGOVER_MS + silentBytes * 1000 / (SAMPLE_RATE * 2) >= eosMs) {
                    break;
                }
                // A recorder that does not block is read no faster than real time.
                long wait = ms - (System.nanoTime() - startedAt) / 1000000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            close(record);
            if (failed) {
                postError(ErrorCode.ERROR_AUDIO_RECORD, "录音失败");
                return;
            }
            if (noSpeech) {
                postError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦");
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEndOfSpeech();
                }
            });
            // The session's last result carries "ls":true (with empty text when the last sentence already went out).
            List<String> rest = recognizer.finish();
            for (int i = 0; i < rest.size(); i++) {
                postResult(rest.get(i), i == rest.size() - 1);
            }
            if (rest.isEmpty()) {
                postResult("", true);
            }
        }

        private AudioRecord open() {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minSize <= 0) {
                return null;
            }
            AudioRecord record;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE * 2 / 10 * 4));
            } catch (RuntimeException e) {
                return null;
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            try {
                record.startRecording();
            } catch (RuntimeException e) {
                record.release();
                return null;
            }
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                record.release();
                return null;
            }
            return record;
        }

        private void close(AudioRecord record) {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            record.release();
        }
    }
}
