/*
 * Runs Baidu speech recognition by pumping the audio itself. Each start creates a Session, and its
 * own thread opens a file or microphone source, sends ASR_START, feeds 100 ms chunks with
 * ASR_FEED, and then sends ASR_STOP or ASR_CANCEL. Engine events come back through one
 * EngineListener and become IRecogListener calls. The lock guards only the session reference:
 * start, stop and release swap it, then end the old session outside the lock. A new session's
 * thread first joins the previous one, so two sessions never feed the engine together.
 */
package com.caltadex.recordvtr8062.speech.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;
import com.caltadex.recordvtr8062.speech.Listener.IRecogListener;
import com.caltadex.recordvtr8062.speech.bean.RecogResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 语音识别（百度识别引擎）。音频来自参数 infile（WAV 或 PCM，16 kHz 16 位单声道），没有 infile 时来自麦克风
 * （AudioRecord）。每次识别在自己的线程上运行：读音频，按 accept-audio-data 经 onAsrAudio 交出（每块一个新的、
 * 长度正好的数组，offset 0），再交给识别引擎；引擎的事件按顺序转成 IRecogListener 的回调：
 * onAsrReady、onAsrBegin、onAsrPartialResult…、每句 onAsrFinalResult、onAsrEnd、onAsrFinish、
 * （长语音）onAsrLongFinish、onAsrExit；音频出错时 onAsrFinishError、onAsrExit。回调在识别线程上执行。
 * stop() 结束音频并等本次的回调全部结束；没有识别时什么也不做。start() 在识别进行中先停掉当前的再重新开始。
 * release() 取消当前识别，之后不再回调。可以同时存在多个实例，每个实例有自己的引擎。
 */
public class MyRecognizer {
    /**
     * Also used as the name of every session thread.
     */
    private static final String TAG = "MyRecognizer";

    /** 识别要求的音频：16 kHz、16 位、单声道 */
    private static final int SAMPLE_RATE = 16000;
    /** 每次读取 100 ms */
    private static final int BLOCK_BYTES = SAMPLE_RATE * 2 / 10;

    /** 音频错误（errorCode） */
    private static final int ERROR_AUDIO = 3;
    /** 录音机打开失败 */
    private static final int SUB_ERROR_MIC_OPEN = 3001;
    /** 录音机读取失败 */
    private static final int SUB_ERROR_MIC_READ = 3002;
    /** 音频文件不存在或读取失败 */
    private static final int SUB_ERROR_FILE = 3101;
    /** 音频文件不是 16 kHz 16 位单声道 PCM */
    private static final int SUB_ERROR_FORMAT = 3102;
    /** 没有录音权限 */
    private static final int ERROR_PERMISSION = 9;
    /**
     * These codes are local to this class. They reach onAsrFinishError inside JSON built in the
     * same error/sub_error/desc shape as the engine's finish parameters.
     */
    private static final int SUB_ERROR_PERMISSION = 9001;

    private final Context context;
    private final IRecogListener listener;
    /**
     * One engine per instance, created once and reused by every session.
     */
    private final EventManager asr;
    /**
     * Registered for the whole life of the object and unregistered only by release. It also tells
     * the feeding loop when the engine has exited.
     */
    private final EngineListener engineListener;

    /**
     * Held only while reading or swapping session; joining an ended session's thread always
     * happens after the lock is released.
     */
    private final Object lock = new Object();
    /** 当前（或最后一次）识别；受 lock 保护 */
    private Session session;
    /**
     * Set once by release and never cleared.
     */
    private volatile boolean released;

    public MyRecognizer(Context context, IRecogListener listener) {
        // The application context outlives any Activity passed in; the given context is kept only
        // when it has none.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.listener = listener;
        this.asr = EventManagerFactory.create(this.context, "asr");
        this.engineListener = new EngineListener();
        // Registered once, here. Every session shares this listener, so its sessionOver flag must
        // be reset at each session start.
        asr.registerListener(engineListener);
    }

    /**
     * 开始识别；正在识别时先停止当前识别（它的回调先全部结束）再开始。
     *
     * @param params 识别参数，如 pid、infile、accept-audio-data、vad.endpoint-timeout
     */
    public void start(Map<String, Object> params) {
        Session old;
        Session fresh;
        synchronized (lock) {
            if (released) {
                Log.e(TAG, "start: 识别已释放");
                return;
            }
            old = session;
            // The params map is copied, so the caller's later changes do not reach this run.
            fresh = new Session(params == null ? new LinkedHashMap<String, Object>()
                    : new LinkedHashMap<String, Object>(params));
            session = fresh;
        }
        if (old != null) {
            // This call runs outside the lock because end waits for the old thread, and that
            // thread's callbacks may call start or stop, which need the lock.
            old.end(false);
            // 在回调里重新开始时上一次的线程还没结束：新线程先等它结束
            fresh.previous = old;
        }
        Log.i(TAG, "start: " + fresh.params);
        // previous is written before begin starts the thread, and Thread.start makes that write
        // visible to the new thread.
        fresh.begin();
    }

    /**
     * 停止识别：不再读音频，已说的话给出最终结果，然后 onAsrEnd、onAsrFinish、onAsrExit；返回时回调已结束
     * （在回调里调用时不等待）。没有识别时什么也不做。
     */
    public void stop() {
        Session old;
        synchronized (lock) {
            old = session;
            // Clearing the field means a second stop finds nothing to end.
            session = null;
        }
        if (old != null) {
            // end(false) stops the reading. The thread then sends ASR_STOP, so the engine still
            // finishes the words fed so far.
            old.end(false);
        }
    }

    /**
     * 释放：取消正在进行的识别（没有结果、没有回调），之后 start() 不再工作。
     */
    public void release() {
        Session old;
        synchronized (lock) {
            // Set under the same lock that start reads. A start that got in first has already
            // stored its session, which release then cancels, and begin sees cancelRequested and
            // starts no thread.
            released = true;
            old = session;
            session = null;
        }
        // Unregistering before the cancel means the cancelled session's remaining engine events
        // reach no listener.
        asr.unregisterListener(engineListener);
        if (old != null) {
            // end(true) waits for the thread, which sends ASR_CANCEL instead of ASR_STOP.
            old.end(true);
        }
    }

    /**
     * Accepts a Boolean, or any value whose trimmed text parses as true, ignoring case. Other text
     * gives false, and only a missing key or a null value gives def. For example, " TRUE " gives
     * true and "yes" gives false.
     */
    private static boolean boolParam(Map<String, Object> params, String key, boolean def) {
        Object v = params.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v != null) {
            return Boolean.parseBoolean(v.toString().trim());
        }
        return def;
    }

    /**
     * Builds the error/sub_error/desc shape that RecogResult.parseJson reads. For example, (3,
     * 3101, d) gives {"error":3,"sub_error":3101,"desc":d}. put with these non-null keys does not
     * throw.
     */
    private static String errorJson(int error, int subError, String desc) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", error);
            json.put("sub_error", subError);
            json.put("desc", desc);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * 一次识别：自己的线程读音频、喂给引擎。
     */
    private final class Session implements Runnable {
        /**
         * The private copy made in start, which is also sent to the engine as its start JSON.
         */
        final Map<String, Object> params;
        /** 上一次识别，开始前等它的线程结束 */
        Session previous;
        /**
         * Written by begin and read by end and by the next session's run, always under this
         * session's monitor.
         */
        private Thread thread;
        /**
         * Volatile so the feeding thread sees, between chunks, requests made on other threads.
         */
        private volatile boolean stopRequested;
        private volatile boolean cancelRequested;

        Session(Map<String, Object> params) {
            this.params = params;
        }

        synchronized void begin() {
            // The session was cancelled before it started, because release raced start. No thread
            // is started and no callback runs.
            if (cancelRequested) {
                return;
            }
            thread = new Thread(this, TAG);
            // A daemon thread, so a session still feeding never holds up VM shutdown.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * 请求结束并等待线程结束（在本线程里调用时不等待）。
         */
        void end(boolean cancel) {
            Thread t;
            // Setting the flags and reading thread under the same monitor as begin means that
            // either begin sees the cancel and never starts, or end gets the started thread to
            // wait for.
            synchronized (this) {
                if (cancel) {
                    cancelRequested = true;
                }
                stopRequested = true;
                t = thread;
            }
            // A null thread means the session never began. The current thread means end was called
            // from a callback of this session, and joining itself would hang, so it only flags the
            // stop.
            if (t == null || t == Thread.currentThread()) {
                return;
            }
            await(t);
        }

        /**
         * Joins until the thread is dead and ignores interrupts while waiting. It restores the
         * interrupt flag afterwards, so an interrupt neither cuts the wait short nor gets lost.
         */
        private void await(Thread t) {
            boolean interrupted = false;
            while (t.isAlive()) {
                try {
                    t.join();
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
            Session prev = previous;
            // Dropped after use so this session does not keep a chain of earlier sessions
            // reachable.
            previous = null;
            if (prev != null) {
                Thread t;
                synchronized (prev) {
                    t = prev.thread;
                }
                if (t != null) {
                    // Waiting here keeps two sessions from feeding the one engine at the same
                    // time.
                    await(t);
                }
            }
            // A cancel may have arrived while waiting. In that case no audio is opened and no
            // callback runs.
            if (cancelRequested) {
                return;
            }
            AudioInput input;
            try {
                Object inFile = params.get(SpeechConstant.IN_FILE);
                // An absent or empty infile selects the microphone.
                if (inFile != null && inFile.toString().length() > 0) {
                    input = new FileInput(new File(inFile.toString()));
                } else {
                    input = new MicInput(context);
                }
            } catch (AudioException e) {
                Log.e(TAG, "打开音频失败：" + e.getMessage());
                // A cancel suppresses the report. Otherwise the listener hears onAsrFinishError
                // and then onAsrExit, and the engine was never started.
                if (!cancelRequested) {
                    String json = errorJson(e.error, e.subError, e.getMessage());
                    listener.onAsrFinishError(e.error, e.subError, e.getMessage(), "", RecogResult.parseJson(json));
                    listener.onAsrExit();
                }
                return;
            }

            // Off by default: chunks go only to the engine unless accept-audio-data is set.
            boolean acceptData = boolParam(params, SpeechConstant.ACCEPT_AUDIO_DATA, false);
            // Reset before ASR_START, because the listener is shared and the previous session's
            // exit left it true.
            engineListener.sessionOver = false;
            asr.send(SpeechConstant.ASR_START, new JSONObject(params).toString(), null, 0, 0);
            AudioException failure = null;
            byte[] buf = new byte[BLOCK_BYTES];
            try {
                // Runs until a stop or cancel is requested, the engine reports exit, or the source
                // returns -1.
                while (!stopRequested && !engineListener.sessionOver) {
                    int n = input.read(buf);
                    if (n < 0) {
                        break;
                    }
                    // A cancelled session does not hand over the block just read. Cancel also sets
                    // stopRequested, so the loop then exits.
                    if (n == 0 || cancelRequested) {
                        continue;
                    }
                    // A fresh array of exactly n bytes, because buf is reused by the next read.
                    // For example, a final file block of 1000 bytes gives a 1000-byte chunk.
                    byte[] chunk = Arrays.copyOf(buf, n);
                    if (acceptData) {
                        listener.onAsrAudio(chunk, 0, n);
                    }
                    asr.send(SpeechConstant.ASR_FEED, null, chunk, 0, n);
                }
            } catch (AudioException e) {
                failure = e;
            } finally {
                // The source is closed whatever ended the loop, before the engine is told
                // anything.
                input.close();
            }

            // A cancel takes precedence over a read error: the engine is cancelled and no error
            // callback runs.
            if (cancelRequested) {
                asr.send(SpeechConstant.ASR_CANCEL, null, null, 0, 0);
            } else if (failure != null) {
                Log.e(TAG, "读取音频失败：" + failure.getMessage());
                String json = errorJson(failure.error, failure.subError, failure.getMessage());
                listener.onAsrFinishError(failure.error, failure.subError, failure.getMessage(), "",
                        RecogResult.parseJson(json));
                // The listener hears the error first, and then the engine is cancelled rather than
                // stopped.
                asr.send(SpeechConstant.ASR_CANCEL, null, null, 0, 0);
            } else if (!engineListener.sessionOver) {
                // ASR_STOP is skipped when the engine has already exited on its own.
                asr.send(SpeechConstant.ASR_STOP, null, null, 0, 0);
            }
        }
    }

    /**
     * 引擎事件 → IRecogListener（释放后注销，不再回调）。
     */
    private final class EngineListener implements EventListener {
        /** 引擎已发出 asr.exit：本次识别结束 */
        volatile boolean sessionOver;

        /**
         * Runs on whatever thread the engine calls back on. Each known event name maps to one
         * listener call, and other names are ignored.
         */
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (SpeechConstant.CALLBACK_EVENT_ASR_READY.equals(name)) {
                listener.onAsrReady();
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_BEGIN.equals(name)) {
                listener.onAsrBegin();
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL.equals(name)) {
                // Both partial and final sentences arrive under this one event, and result_type
                // decides which callback fires. The first candidate is the text, or empty when
                // there is none. For example, ["hi"] with final_result calls
                // onAsrFinalResult("hi", …).
                RecogResult result = RecogResult.parseJson(params);
                String[] texts = result.getResultsRecognition();
                String text = texts != null && texts.length > 0 ? texts[0] : "";
                if (result.isFinalResult()) {
                    listener.onAsrFinalResult(text, result);
                } else if (result.isPartialResult()) {
                    listener.onAsrPartialResult(text, result);
                }
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_END.equals(name)) {
                listener.onAsrEnd();
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_FINISH.equals(name)) {
                RecogResult result = RecogResult.parseJson(params);
                // A non-zero error, or params that are null or not JSON (error -1), turns the
                // finish into onAsrFinishError.
                if (result.hasError()) {
                    listener.onAsrFinishError(result.getError(), result.getSubError(), result.getDesc(), "", result);
                } else {
                    listener.onAsrFinish(result);
                }
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_LONG_SPEECH.equals(name)) {
                listener.onAsrLongFinish();
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_VOLUME.equals(name)) {
                try {
                    JSONObject json = new JSONObject(params);
                    // optInt gives 0 for a missing key.
                    listener.onAsrVolume(json.optInt("volume-percent"), json.optInt("volume"));
                } catch (JSONException e) {
                    Log.e(TAG, "音量解析失败：" + params);
                }
            } else if (SpeechConstant.CALLBACK_EVENT_ASR_EXIT.equals(name)) {
                // Set before onAsrExit, which ends the feeding loop. The next session resets it
                // before ASR_START.
                sessionOver = true;
                listener.onAsrExit();
            }
        }
    }

    /**
     * Carries the codes that end up in onAsrFinishError.
     */
    private static final class AudioException extends Exception {
        final int error;
        final int subError;

        AudioException(int error, int subError, String desc) {
            super(desc);
            this.error = error;
            this.subError = subError;
        }
    }

    /**
     * read fills buf from index 0; 0 means nothing this time and -1 means the end. close may be
     * called more than once.
     */
    private interface AudioInput {
        /**
         * @return 读到的字节数，结束时 -1
         */
        int read(byte[] buf) throws AudioException;

        void close();
    }

    /**
     * WAV（取 data 块，要求 PCM 16 kHz 16 位单声道）或不带文件头的 PCM。
     */
    private static final class FileInput implements AudioInput {
        private final File file;
        private InputStream in;
        /** data 块剩余的字节，-1 = 到文件结尾 */
        private long remaining = -1;

        /**
         * A missing, unreadable or unsupported file is reported here, before ASR_START. On any
         * failure the stream is closed before rethrowing.
         */
        FileInput(File file) throws AudioException {
            this.file = file;
            if (!file.isFile()) {
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_FILE, "音频文件不存在：" + file);
            }
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                // The mark lets a file that is not RIFF/WAVE be rewound and read whole as raw PCM.
                in.mark(12);
                byte[] head = new byte[12];
                int n = readFully(in, head, 0, 12);
                // Files shorter than 12 bytes are reset as well; a 5-byte file is fed as 5 bytes.
                if (n == 12 && isTag(head, 0, "RIFF") && isTag(head, 8, "WAVE")) {
                    readWavHeader();
                } else {
                    in.reset();
                }
            } catch (IOException e) {
                close();
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_FILE, "音频文件读取失败：" + file + " " + e.getMessage());
            } catch (AudioException e) {
                close();
                throw e;
            }
        }

        /**
         * Walks the RIFF chunks that follow the 12-byte header; each has a 4-byte id and a 4-byte
         * little-endian size, and its body is padded to an even length. It checks fmt and stops at
         * the first data byte with remaining set. A canonical 44-byte header reads fmt (size 16)
         * and then data, leaving the stream at byte 44.
         */
        private void readWavHeader() throws IOException, AudioException {
            byte[] chunk = new byte[8];
            boolean fmtOk = false;
            while (readFully(in, chunk, 0, 8) == 8) {
                long size = le32(chunk, 4);
                if (isTag(chunk, 0, "fmt ")) {
                    // At most 64 bytes of fmt are kept. If fewer than 16 can be read, the fields
                    // below are missing, so the walk stops and the file holds no audio.
                    byte[] fmt = new byte[(int) Math.min(size, 64)];
                    if (readFully(in, fmt, 0, fmt.length) < 16) {
                        break;
                    }
                    // size - fmt.length is 0 unless fmt is longer than 64 bytes, and size & 1 adds
                    // the pad byte of an odd-sized chunk.
                    skipFully(in, size - fmt.length + (size & 1));
                    // The offsets are format tag 0, channels 2, sample rate 4 and bits per sample
                    // 14, with byte rate and block align between them.
                    int format = le16(fmt, 0);
                    int channels = le16(fmt, 2);
                    long rate = le32(fmt, 4);
                    int bits = le16(fmt, 14);
                    // Tag 1 is PCM and 0xFFFE is the extensible format. The subformat inside the
                    // extension is not checked.
                    if ((format != 1 && format != 0xFFFE) || channels != 1 || rate != SAMPLE_RATE || bits != 16) {
                        throw new AudioException(ERROR_AUDIO, SUB_ERROR_FORMAT, "音频格式不支持（需要16kHz 16位单声道PCM）：format "
                                + format + "，" + channels + "声道，" + rate + "Hz，" + bits + "位");
                    }
                    fmtOk = true;
                } else if (isTag(chunk, 0, "data")) {
                    // A data chunk that comes before fmt cannot be validated, so it is rejected.
                    if (!fmtOk) {
                        throw new AudioException(ERROR_AUDIO, SUB_ERROR_FORMAT, "WAV文件缺少fmt块：" + file);
                    }
                    // 没写完的文件头（0 或 0xFFFFFFFF）：读到文件结尾
                    remaining = (size == 0 || size == 0xFFFFFFFFL) ? -1 : size;
                    return;
                } else {
                    // Any other chunk is skipped together with its pad byte.
                    skipFully(in, size + (size & 1));
                }
            }
            // 没有 data 块：没有音频
            remaining = 0;
        }

        @Override
        public int read(byte[] buf) throws AudioException {
            int want = buf.length;
            if (remaining == 0) {
                return -1;
            }
            // Reading never goes past the data chunk. With 1000 bytes left and a 3200-byte buffer,
            // only 1000 are read, remaining becomes 0, and the next call returns -1.
            if (remaining > 0 && remaining < want) {
                want = (int) remaining;
            }
            try {
                int n = readFully(in, buf, 0, want);
                // readFully returns 0 only at end of file, which ends the input even in
                // read-to-end mode.
                if (n <= 0) {
                    return -1;
                }
                if (remaining > 0) {
                    remaining -= n;
                }
                return n;
            } catch (IOException e) {
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_FILE, "音频文件读取失败：" + file + " " + e.getMessage());
            }
        }

        @Override
        public void close() {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                in = null;
            }
        }

        /**
         * Loops because InputStream.read may return fewer bytes than asked. The count returned is
         * below len only at end of stream.
         */
        private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
            int total = 0;
            while (total < len) {
                int n = in.read(b, off + total, len - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            return total;
        }

        /**
         * skip may return 0 before the end of the stream, so a one-byte read decides. -1 ends the
         * skip quietly; otherwise that byte counts as skipped.
         */
        private static void skipFully(InputStream in, long n) throws IOException {
            while (n > 0) {
                long s = in.skip(n);
                if (s <= 0) {
                    if (in.read() < 0) {
                        return;
                    }
                    s = 1;
                }
                n -= s;
            }
        }

        /**
         * Compares four ASCII characters byte by byte; every tag passed here is four characters
         * long.
         */
        private static boolean isTag(byte[] b, int at, String tag) {
            for (int i = 0; i < 4; i++) {
                if (b[at + i] != (byte) tag.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Unsigned little-endian: bytes 0x01 0x00 give 1.
         */
        private static int le16(byte[] b, int at) {
            return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
        }

        /**
         * Returned as a long so sizes up to 0xFFFFFFFF stay positive. Bytes 0x80 0x3E 0x00 0x00
         * give 16000.
         */
        private static long le32(byte[] b, int at) {
            return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
        }
    }

    /**
     * 麦克风：AudioRecord，16 kHz 16 位单声道。读取不快于实时（录音机不阻塞时按时间等待）。
     */
    private static final class MicInput implements AudioInput {
        private AudioRecord record;
        private final long startedAt;
        private long bytesRead;

        MicInput(Context context) throws AudioException {
            // Checked first, so a missing permission surfaces as error 9 rather than as a recorder
            // failure.
            if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new AudioException(ERROR_PERMISSION, SUB_ERROR_PERMISSION, "没有录音权限");
            }
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minSize <= 0) {
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_MIC_OPEN, "录音机不支持16kHz单声道：" + minSize);
            }
            try {
                // Leaves room for at least four 100 ms blocks: 4 × 3200 = 12800 bytes.
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BLOCK_BYTES * 4));
            } catch (RuntimeException e) {
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_MIC_OPEN, "录音机打开失败：" + e.getMessage());
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                close();
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_MIC_OPEN, "录音机初始化失败");
            }
            try {
                record.startRecording();
            } catch (RuntimeException e) {
                close();
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_MIC_OPEN, "录音机启动失败：" + e.getMessage());
            }
            // startRecording may return without recording, for example while another app holds the
            // microphone.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                close();
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_MIC_OPEN, "录音机被占用");
            }
            // Pacing is measured from this point, once recording has started.
            startedAt = System.nanoTime();
        }

        @Override
        public int read(byte[] buf) throws AudioException {
            // Negative values are AudioRecord error codes and end the session with
            // SUB_ERROR_MIC_READ. A 0 is passed up, and the loop skips it.
            int n = record.read(buf, 0, buf.length);
            if (n < 0) {
                throw new AudioException(ERROR_AUDIO, SUB_ERROR_MIC_READ, "录音机读取失败：" + n);
            }
            bytesRead += n;
            // Converts the bytes read so far into milliseconds of audio at 32000 bytes/s, then
            // sleeps if that is ahead of wall-clock time. After 32000 bytes the target is 1000 ms,
            // so at 900 ms elapsed it sleeps 100 ms.
            long dueMs = bytesRead * 1000 / (SAMPLE_RATE * 2);
            long wait = dueMs - (System.nanoTime() - startedAt) / 1000000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // The interrupt is kept as a flag, and the block is still returned.
                    Thread.currentThread().interrupt();
                }
            }
            return n;
        }

        @Override
        public void close() {
            if (record != null) {
                try {
                    // Only a recorder that is recording is stopped. release runs either way, and
                    // the null makes a second close do nothing.
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop();
                    }
                } catch (IllegalStateException ignored) {
                }
                record.release();
                record = null;
            }
        }
    }
}
