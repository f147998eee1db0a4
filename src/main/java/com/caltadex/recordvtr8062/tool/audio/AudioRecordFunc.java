/*
 * Drives phone recording through one singleton whose synchronized methods move
 * AudioFileFunc.isStatus between idle, recording and paused. Each start opens a Capture that
 * appends microphone PCM to the raw file for captureName on its own thread. Pause ends that
 * Capture but keeps the name, so the next start appends to the same file. Stop and pcmToWav queue
 * a conversion on one background executor, which copies the data behind a WAV header and deletes
 * the raw file once the WAV is renamed into place.
 */
package com.caltadex.recordvtr8062.tool.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 手机端录音: 从麦克风(连着录音笔时为它的 HFP 声音)以 16kHz 单声道 16 位录进原始 PCM 文件,
 * 暂停后继续录进同一个文件, 结束时转成 Constant.mLocalPath 下的 WAV. 写 WAV 前后发出
 * WRITE_FILE_START / WRITE_FILE_END 广播. 所有方法在空闲时调用也安全
 */
public class AudioRecordFunc {
    private static final String TAG = "AudioRecordFunc";
    /**
     * Sent from the converter thread around each WAV write. END follows every START, even when the
     * copy fails.
     */
    public static final String WRITE_FILE_START = "com.caltadex.recordvtr8062.WRITE_FILE_START";
    public static final String WRITE_FILE_END = "com.caltadex.recordvtr8062.WRITE_FILE_END";

    /** 每毫秒的字节数: 16000 * 2 / 1000 */
    private static final int BYTES_PER_MS = AudioFileFunc.SAMPLE_RATE * AudioFileFunc.BITS / 8 / 1000;
    /** 每次读 100 毫秒 */
    private static final int READ_BYTES = BYTES_PER_MS * 100;

    private static AudioRecordFunc instance;

    /** 正在录的一段 */
    private Capture capture;
    /** 当前录音的文件名(录音中或暂停时) */
    private String captureName;
    /** initFile 取的名字还没有用过 */
    private boolean nameFresh;
    /** 写 WAV 的后台线程, 按调用顺序完成 */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    private AudioRecordFunc() {
    }

    public static synchronized AudioRecordFunc getInstance() {
        if (instance == null) {
            instance = new AudioRecordFunc();
        }
        return instance;
    }

    /**
     * 为新录音取名, 返回前已设好 AudioFileFunc.AUIO_NAME 和原始文件路径.
     * 还有未结束的录音时先把它保存
     */
    public synchronized void initFile() {
        // When recording or paused, the pending take is stopped and queued for conversion under
        // its old name before a new name replaces AUIO_NAME.
        if (AudioFileFunc.isStatus != 0) {
            Log.i(TAG, "initFile: 先保存未结束的录音 " + captureName);
            stopRecord();
        }
        String name = AudioFileFunc.newName();
        AudioFileFunc.AUIO_NAME = name;
        AudioFileFunc.rawPath(name);
        // Marks the name as unused so startRecord takes it instead of drawing another.
        nameFresh = true;
        Log.i(TAG, "initFile: " + name);
    }

    /**
     * 开始录音, 暂停时继续录进同一个文件. 之前没有 initFile 时自动取新名字
     */
    public synchronized void startRecord() {
        if (AudioFileFunc.isStatus == 1) {
            return;
        }
        // A paused take keeps its name, so the new Capture appends to the same raw file.
        boolean resume = AudioFileFunc.isStatus == 2 && captureName != null;
        String name;
        if (resume) {
            name = captureName;
        } else {
            // A name already recorded or converted is not reused. For example, after stopRecord a
            // start without initFile draws a new clock name rather than appending to the old raw
            // file.
            if (!nameFresh || AudioFileFunc.AUIO_NAME == null) {
                AudioFileFunc.AUIO_NAME = AudioFileFunc.newName();
            }
            name = AudioFileFunc.AUIO_NAME;
        }
        Capture c = Capture.start(AudioFileFunc.rawPath(name));
        // If the microphone or the file cannot be opened, the state and name stay as they were, so
        // a paused take stays paused.
        if (c == null) {
            Log.e(TAG, "startRecord: 无法打开麦克风");
            return;
        }
        capture = c;
        captureName = name;
        nameFresh = false;
        AudioFileFunc.isStatus = 1;
        Log.i(TAG, (resume ? "startRecord: 继续录音 " : "startRecord: 开始录音 ") + name);
    }

    public synchronized void pauseRecord() {
        if (AudioFileFunc.isStatus != 1) {
            return;
        }
        // Waits up to two seconds for the capture thread, so normally the raw file is flushed and
        // closed before the state reads paused.
        stopCapture();
        AudioFileFunc.isStatus = 2;
        Log.i(TAG, "pauseRecord: " + captureName);
    }

    /**
     * 结束录音并在后台转成 WAV
     */
    public synchronized void stopRecord() {
        if (AudioFileFunc.isStatus == 0) {
            return;
        }
        stopCapture();
        // The state goes idle before the conversion is queued. convert rebuilds the raw path from
        // the name.
        AudioFileFunc.isStatus = 0;
        String name = captureName;
        captureName = null;
        Log.i(TAG, "stopRecord: " + name);
        if (name != null) {
            convert(name);
        }
    }

    /**
     * 停止录音并释放麦克风, 不生成 WAV(原始文件留在 mRawPath)
     */
    public synchronized void close() {
        // Unlike stopRecord, this works in every state and queues nothing. AUIO_NAME is kept, so a
        // later pcmToWav still finds this raw file.
        stopCapture();
        AudioFileFunc.isStatus = 0;
        captureName = null;
    }

    /**
     * 把 AudioFileFunc.getRawFilePath() 的原始 PCM(也可以是别处写进去的, 如实时翻译)转成
     * mLocalPath + AUIO_NAME + ".wav". 文件名在调用时取定, 转换在后台进行,
     * 之后马上 initFile 不影响它. 正在录音时等同 stopRecord
     */
    public synchronized void pcmToWav() {
        if (AudioFileFunc.isStatus != 0) {
            stopRecord();
            return;
        }
        String name = AudioFileFunc.AUIO_NAME;
        if (name == null) {
            return;
        }
        // Once this name is converted, its raw file is deleted, so the next startRecord must draw
        // a fresh name instead of appending to it.
        nameFresh = false;
        convert(name);
    }

    private void stopCapture() {
        Capture c = capture;
        capture = null;
        if (c != null) {
            c.stop();
        }
    }

    private void convert(final String name) {
        // Paths are fixed on the calling thread before the task is queued.
        final String rawPath = AudioFileFunc.rawPath(name);
        final String wavPath = AudioFileFunc.wavPath(name);
        fileExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeWav(rawPath, wavPath);
            }
        });
    }

    /**
     * 原始 PCM → WAV: 先写到 .tmp 再改名, 成功后删除原始文件
     */
    private static void writeWav(String rawPath, String wavPath) {
        File raw = new File(rawPath);
        // Rounded down to whole 16-bit samples: a 4801-byte raw file gives 4800 data bytes, and
        // the odd last byte is dropped.
        long dataLength = raw.length() - raw.length() % 2;
        // With no data, no broadcast is sent, and an empty raw file is removed.
        if (!raw.isFile() || dataLength <= 0) {
            Log.i(TAG, "writeWav: 没有录音数据 " + rawPath);
            if (raw.isFile()) {
                raw.delete();
            }
            return;
        }
        sendBroadcast(WRITE_FILE_START);
        File wav = new File(wavPath);
        // Writing to a side file keeps any existing WAV intact until the full copy is done.
        File tmp = new File(wavPath + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = wav.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new BufferedInputStream(new FileInputStream(raw), 64 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(tmp, false), 64 * 1024);
            // The header is built from dataLength up front, so exactly that many bytes are then
            // copied.
            out.write(FileUtils.wavHeader(dataLength, AudioFileFunc.SAMPLE_RATE, AudioFileFunc.CHANNELS, AudioFileFunc.BITS));
            byte[] buffer = new byte[64 * 1024];
            long left = dataLength;
            while (left > 0) {
                // Each read is capped at what remains, so bytes appended to the raw file after
                // dataLength was taken are not copied.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            out.close();
            out = null;
            // The old WAV is removed first so the rename does not meet an existing file. A failed
            // rename leaves both the .tmp and the raw file on disk.
            if (wav.exists()) {
                wav.delete();
            }
            if (tmp.renameTo(wav)) {
                // The input is closed before the delete so the raw file is no longer held open.
                in.close();
                in = null;
                raw.delete();
                addLocationInfo(wav.getName());
                Log.i(TAG, "writeWav: 保存录音 " + wavPath + " " + dataLength + "字节");
            } else {
                Log.e(TAG, "writeWav: 无法改名 " + tmp.getPath());
            }
        } catch (IOException e) {
            Log.e(TAG, "writeWav: " + e.getMessage());
            // On an I/O error only the partial .tmp is removed, and the raw file stays.
            tmp.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            sendBroadcast(WRITE_FILE_END);
        }
    }

    /**
     * 定位到地址时, 在 LOCAL_OTG_PATH/info.txt 追加一行 "文件名 地址"(文件页改名, 删除时会同步修改)
     */
    private static void addLocationInfo(String fileName) {
        String city = Constant.city;
        // With no known place, no line is written. The city is read at conversion time, not when
        // recording started.
        if (TextUtils.isEmpty(city)) {
            return;
        }
        Writer writer = null;
        try {
            File info = new File(Constant.LOCAL_OTG_PATH + "/info.txt");
            File parent = info.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Opened in append mode, so earlier entries are kept, and written as UTF-8 for
            // non-ASCII place names.
            writer = new OutputStreamWriter(new FileOutputStream(info, true), Charset.forName("UTF-8"));
            writer.write(fileName + " " + city + "\n");
        } catch (IOException e) {
            Log.e(TAG, "addLocationInfo: " + e.getMessage());
        } finally {
            closeQuietly(writer);
        }
    }

    private static void sendBroadcast(String action) {
        Context context = MyApplication.getAppContext();
        if (context != null) {
            context.sendBroadcast(new Intent(action));
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 一段连续录音: 一个 AudioRecord 和把数据追加进原始文件的线程
     */
    private static class Capture implements Runnable {
        private final AudioRecord record;
        private final OutputStream out;
        private final Thread thread;
        private volatile boolean running = true;

        private Capture(AudioRecord record, OutputStream out) {
            this.record = record;
            this.out = out;
            this.thread = new Thread(this, "AudioRecordFunc");
        }

        static Capture start(String rawPath) {
            int minBuffer = AudioRecord.getMinBufferSize(AudioFileFunc.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Twice the larger of the system minimum and one 100 ms read. For example, a 1280-byte
            // minimum gives max(1280, 3200) * 2 = 6400 bytes.
            int bufferSize = Math.max(minBuffer, READ_BYTES) * 2;
            AudioRecord record;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioFileFunc.SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (Exception e) {
                Log.e(TAG, "Capture: " + e.getMessage());
                return null;
            }
            // An AudioRecord that failed to initialize is released and treated like a construction
            // failure.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            OutputStream out;
            try {
                // Append mode is what lets a resumed take continue the same raw file.
                out = new BufferedOutputStream(new FileOutputStream(rawPath, true), 32 * 1024);
            } catch (IOException e) {
                Log.e(TAG, "Capture: " + e.getMessage());
                record.release();
                return null;
            }
            try {
                record.startRecording();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Capture: " + e.getMessage());
                record.release();
                closeQuietly(out);
                return null;
            }
            Capture capture = new Capture(record, out);
            // The thread starts only after both resources are ready, and from here run owns their
            // release.
            capture.thread.start();
            return capture;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[READ_BYTES];
            long startTime = System.nanoTime();
            long total = 0;
            try {
                while (running) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        Log.e(TAG, "Capture: 读取失败 " + n);
                        break;
                    }
                    // Checking running again drops a buffer read after stop was requested.
                    if (n > 0 && running) {
                        out.write(buffer, 0, n);
                        total += n;
                        // 麦克风按实际时间送数据; 立即返回的音源(模拟环境)按实际时间放慢,
                        // 使文件长度与录音时长一致
                        long ahead = total / BYTES_PER_MS - (System.nanoTime() - startTime) / 1000000L;
                        if (ahead > 500) {
                            Thread.sleep(ahead);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Capture: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on every exit path, so the microphone is released and buffered PCM is
                // flushed to the raw file.
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
                closeQuietly(out);
            }
        }

        /** 停止并等线程把数据写完 */
        void stop() {
            // Clearing running ends the loop after the current read, and the interrupt cuts short
            // a pacing sleep.
            running = false;
            thread.interrupt();
            try {
                // Waits at most two seconds. If the thread is still running, stop returns anyway
                // and the thread finishes its cleanup later.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
