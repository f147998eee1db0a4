/*
 * Static file helpers for the recorder app. They create the app directories named in Constant,
 * read and write UTF-8 text, split a transcript at its translation marker line, delete and count
 * directory trees recursively, detect a recorder storage volume, and cut 16 kHz mono 16-bit audio.
 * Cutting goes through readWavInfo, which parses the RIFF chunks or treats a non-RIFF file as raw
 * PCM. The seconds are then turned into frames, the source is skipped to the start offset, and a
 * new 44-byte header from wavHeader is written before the copied bytes. The public methods report
 * failure through return values (false, "", 0 or an empty list) and log it.
 */
package com.caltadex.recordvtr8062.tool;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具: 目录, 文本读写, 音频切割
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** saveAllTxt 写在原文和译文之间的一行, 例如 "1=====译文=====3" */
    private static final String TRAN_MARK = "\\d+=====译文=====\\d+";

    /** 切割输出: 16kHz 单声道 16 位 */
    private static final int OUT_RATE = 16000;

    /**
     * 建好本地录音, 转写文本, 临时文件和原始录音的目录. 可能在获得存储权限之前调用, 失败时不提示.
     * 不建 LOCAL_OTG_PATH/VOICE: 它存在表示录音笔文件已拷贝到手机
     */
    public static void CreateFile() {
        // mResultLocalPath lies inside mResultPath, but mkdirs builds any missing parents, so the
        // order of this list does not matter.
        String[] dirs = {Constant.mLocalPath, Constant.mResultPath, Constant.mResultLocalPath,
                Constant.mTmpPath, Constant.mRawPath};
        for (String dir : dirs) {
            try {
                File file = new File(dir);
                // Directories that already exist are skipped, and a failed mkdirs is only logged.
                if (!file.exists() && !file.mkdirs()) {
                    Log.w(TAG, "CreateFile: 无法创建 " + dir);
                }
            } catch (Exception e) {
                Log.w(TAG, "CreateFile: " + e.getMessage());
            }
        }
    }

    /**
     * 毫秒 → 时长 "HH:mm:ss", 例如 3723000 → "01:02:03"; 负数按 0
     */
    public static String toTime(long ms) {
        if (ms < 0) {
            ms = 0;
        }
        // Hours are not wrapped or capped: 360000000 ms gives "100:00:00", because %02d only pads
        // and never truncates.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * 以 UTF-8 覆盖写入, 需要时建上级目录; 成功返回 true
     */
    public static boolean writeText(String path, String text) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "writeText: 无法创建目录 " + parent.getPath());
            return false;
        }
        Writer writer = null;
        try {
            // Append is false, so an existing file is truncated before writing.
            writer = new OutputStreamWriter(new FileOutputStream(file, false), UTF_8);
            // A null text produces an empty file rather than a failure.
            writer.write(text == null ? "" : text);
            writer.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeText: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 读转写文本. 有 "N=====译文=====M" 一行时返回 [原文, 该行, 译文](在第一处这样的行分开,
     * 段落保持完整); 没有时返回 [全文]; 文件不存在或为空时返回空列表. 不返回 null
     */
    public static List<String> readTxtFile(String path) {
        List<String> list = new ArrayList<>();
        String content = readTxtContent(path);
        // A missing file and an empty file both give an empty list.
        if (content.isEmpty()) {
            return list;
        }
        int lineStart = 0;
        // The <= bound lets the last line be checked even when it has no trailing newline. When
        // the content ends in '\n', the final pass sees "", which cannot match.
        while (lineStart <= content.length()) {
            int lineEnd = content.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = content.length();
            }
            // trim also removes '\r', so CRLF files match. For example
            // "abc\r\n\r\n1=====译文=====2\r\nxyz" gives ["abc", "1=====译文=====2", "xyz"].
            String line = content.substring(lineStart, lineEnd).trim();
            if (line.matches(TRAN_MARK)) {
                // Only trailing line breaks are removed; the text's inner paragraphs stay as they
                // are.
                list.add(stripLineBreaks(content.substring(0, lineStart), false));
                list.add(line);
                // When the marker is the last line with nothing after it, the translation is "".
                list.add(stripLineBreaks(lineEnd < content.length() ? content.substring(lineEnd + 1) : "", true));
                return list;
            }
            lineStart = lineEnd + 1;
        }
        // Without a marker the content is returned unchanged, including its line breaks.
        list.add(content);
        return list;
    }

    /** 去掉原文末尾或译文开头分隔用的换行 */
    private static String stripLineBreaks(String text, boolean leading) {
        // Only '\n' and '\r' are stripped; spaces and tabs stay.
        if (leading) {
            int i = 0;
            while (i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
                i++;
            }
            return text.substring(i);
        }
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * 整个文件的内容(UTF-8); 文件不存在或读不了时返回 ""
     */
    public static String readTxtContent(String path) {
        if (path == null) {
            return "";
        }
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The initial capacity is the file length, capped below Integer.MAX_VALUE so the int
            // cast cannot overflow.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), Integer.MAX_VALUE - 8));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "readTxtContent: " + e.getMessage());
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 删除文件, 或连同内容删除整个目录
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // When listFiles returns null, the children are skipped, and the delete below then
            // fails on a non-empty directory and is logged.
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // The exists check keeps a path that is already gone from being logged as a failure.
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "deleteFile: 无法删除 " + file.getPath());
        }
    }

    /**
     * 把 src(16kHz 单声道 16 位的 WAV, 或无文件头的同格式 PCM) 的第 startSec 秒到 endSec 秒(不含)
     * 写成同格式的 WAV 文件 dst. endSec 超过音频长度时截到结尾
     * (最后一段调用时传入总秒数). durationMs 为播放器给出的总时长, 只用于日志.
     * 成功返回 true
     */
    public static boolean cutAudioFile(String src, String dst, int startSec, int endSec, long durationMs) {
        // A range with endSec equal to or below startSec is rejected as empty.
        if (src == null || dst == null || startSec < 0 || endSec <= startSec) {
            return false;
        }
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            Log.e(TAG, "cutAudioFile: 源文件不存在 " + src);
            return false;
        }
        WavInfo info = readWavInfo(srcFile);
        // Header-less PCM always passes this check, because WavInfo's defaults are exactly 16 kHz,
        // mono and 16-bit.
        if (info == null || info.bits != 16 || info.channels != 1 || info.sampleRate != OUT_RATE) {
            Log.e(TAG, "cutAudioFile: 不支持的音频格式 " + src);
            return false;
        }
        // For example, 1920000 data bytes at 2 bytes per frame give 960000 frames, which is 60
        // seconds.
        long totalFrames = info.dataLength / info.frameSize();
        long startFrame = (long) startSec * info.sampleRate;
        // For example, startSec 60 and endSec 120 on a file of 1500000 frames give startFrame
        // 960000 and endFrame 1500000, which is 540000 frames (33.75 s).
        long endFrame = Math.min((long) endSec * info.sampleRate, totalFrames);
        // A start at or past the end of the audio fails; durationMs appears only in this log line.
        if (startFrame >= endFrame) {
            Log.e(TAG, "cutAudioFile: 超出音频长度 " + startSec + "-" + endSec + " 总时长 " + durationMs);
            return false;
        }
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile), 64 * 1024);
            // For a plain 44-byte header and startSec 60, this skips 44 + 960000 × 2 = 1920044
            // bytes.
            skipFully(in, info.dataOffset + startFrame * info.frameSize());
            out = new BufferedOutputStream(new FileOutputStream(dstFile, false), 64 * 1024);
            // The 2 is the frame size of the only accepted format, the same as info.frameSize().
            long written = (endFrame - startFrame) * 2;
            // The data length is known in advance, so the header can be written once before the
            // data and never rewritten.
            out.write(wavHeader(written, OUT_RATE, 1, 16));
            copy(in, out, written);
            out.flush();
            Log.i(TAG, "cutAudioFile: " + dst + " " + startSec + "-" + endSec + "秒, " + written + "字节");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cutAudioFile: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** 文件头信息; 不是 RIFF 文件时按 16kHz 单声道 16 位 PCM */
    static class WavInfo {
        int format = 1;
        int channels = 1;
        int sampleRate = OUT_RATE;
        int bits = 16;
        long dataOffset;
        long dataLength;

        int frameSize() {
            return channels * bits / 8;
        }

        long durationMs() {
            long byteRate = (long) sampleRate * frameSize();
            // For example, 1920000 bytes at 16000 × 2 = 32000 bytes per second give 60000 ms; a
            // byteRate of 0 returns 0 instead of dividing by zero.
            return byteRate == 0 ? 0 : dataLength * 1000 / byteRate;
        }
    }

    /**
     * 读 WAV 文件头: fmt 和 data 块; 不是 PCM 时返回 null
     */
    static WavInfo readWavInfo(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long length = raf.length();
            WavInfo info = new WavInfo();
            byte[] head = new byte[12];
            // Files that are too short or lack RIFF/WAVE are read as raw PCM from offset 0. An odd
            // trailing byte is dropped, so 1001 bytes become 1000.
            if (length < 12 || raf.read(head) != 12 || !"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                info.dataOffset = 0;
                info.dataLength = length - length % 2;
                return info;
            }
            boolean hasFmt = false;
            long pos = 12;
            byte[] chunk = new byte[8];
            // Walks the chunks. Each one is an 8-byte header, a four-letter id and a little-endian
            // size, followed by its body.
            while (pos + 8 <= length) {
                raf.seek(pos);
                raf.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // The size is masked to unsigned so that values of 2^31 or more do not turn
                // negative.
                long size = readIntLE(chunk, 4) & 0xFFFFFFFFL;
                long body = pos + 8;
                if ("fmt ".equals(id)) {
                    // Only the first 16 bytes of the fmt body are read: format tag, channels, rate
                    // and bits per sample at offset 14. Extra bytes in a longer fmt chunk are
                    // passed over by the position update below.
                    byte[] fmt = new byte[16];
                    raf.readFully(fmt);
                    info.format = (fmt[0] & 0xFF) | (fmt[1] & 0xFF) << 8;
                    info.channels = (fmt[2] & 0xFF) | (fmt[3] & 0xFF) << 8;
                    info.sampleRate = readIntLE(fmt, 4);
                    info.bits = (fmt[14] & 0xFF) | (fmt[15] & 0xFF) << 8;
                    hasFmt = true;
                } else if ("data".equals(id)) {
                    // A data chunk that comes before any fmt chunk makes the file unreadable.
                    if (!hasFmt) {
                        return null;
                    }
                    info.dataOffset = body;
                    // 流式写出的文件头里长度可能为 0 或 0xFFFFFFFF, 按实际文件长度
                    long available = length - body;
                    info.dataLength = (size == 0 || size > available) ? available : size;
                    // Only format tag 1 is accepted, with whole-byte sample sizes.
                    if (info.format != 1 || info.channels <= 0 || info.sampleRate <= 0 || info.bits % 8 != 0) {
                        return null;
                    }
                    // The length is trimmed to whole frames, so frame arithmetic in callers never
                    // splits a sample.
                    info.dataLength -= info.dataLength % info.frameSize();
                    return info;
                }
                // Chunks are padded to an even size: a size of 17 puts the next chunk at body +
                // 18.
                pos = body + size + (size % 2);
            }
            // Returns null when no data chunk is found before the end of the file.
            return null;
        } catch (IOException e) {
            Log.e(TAG, "readWavInfo: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(raf);
        }
    }

    /** WAV 文件的时长(毫秒), 读不了时为 0 */
    static long wavDurationMs(File file) {
        WavInfo info = readWavInfo(file);
        return info == null ? 0 : info.durationMs();
    }

    /** 44 字节的 PCM WAV 文件头 */
    public static byte[] wavHeader(long dataLength, int sampleRate, int channels, int bits) {
        long byteRate = (long) sampleRate * channels * bits / 8;
        // The RIFF length is clamped to the 32-bit unsigned maximum so that it fits the 4-byte
        // field.
        long riffLength = Math.min(dataLength + 36, 0xFFFFFFFFL);
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putIntLE(h, 4, riffLength);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putIntLE(h, 16, 16);
        // The array starts zeroed, so writing only the low byte fills the two-byte fields
        // correctly for values under 256.
        h[20] = 1;      // PCM
        h[22] = (byte) channels;
        putIntLE(h, 24, sampleRate);
        putIntLE(h, 28, byteRate);
        h[32] = (byte) (channels * bits / 8);
        h[34] = (byte) bits;
        putAscii(h, 36, "data");
        // The data length is clamped 36 below the maximum, so it stays consistent with the clamped
        // RIFF length.
        putIntLE(h, 40, Math.min(dataLength, 0xFFFFFFFFL - 36));
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Writes the low 32 bits of v in little-endian order; higher bits are dropped.
     */
    private static void putIntLE(byte[] b, int off, long v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /**
     * The result is a signed int; readWavInfo masks it where an unsigned size is needed.
     */
    private static int readIntLE(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 before the end of the stream, so a single read tells a real EOF
            // apart from a stalled skip.
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("文件提前结束");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static void copy(InputStream in, OutputStream out, long bytes) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        while (bytes > 0) {
            // read may return fewer bytes than asked for; the loop continues until the requested
            // count has been copied.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, bytes));
            if (n < 0) {
                throw new IOException("文件提前结束");
            }
            out.write(buffer, 0, n);
            bytes -= n;
        }
    }

    /**
     * root 下是否有录音笔的存储卷, 与 AudioDirListTask 列卷的规则相同: root 的子目录(不是 self,
     * emulated, 不含 sdcard)里有 VOICE 且 VOICE 下有 A/B/C/D 之一; 子目录没有 VOICE 时再看下一层
     */
    public static boolean isRecordStorageExists(String root) {
        if (root == null) {
            return false;
        }
        // listFiles returns null when root is not a readable directory.
        File[] volumes = new File(root).listFiles();
        if (volumes == null) {
            return false;
        }
        for (File volume : volumes) {
            String name = volume.getName();
            // These names are skipped so that the internal storage entries under root are not
            // searched.
            if (name.equals("self") || name.equals("emulated") || name.contains("sdcard")) {
                continue;
            }
            // Only two levels are searched: root/X/VOICE and root/X/Y/VOICE. The second level is
            // tried only when the first has no VOICE.
            File voice = new File(volume.getPath() + "/VOICE");
            if (voice.exists()) {
                if (hasRecordFolder(voice)) {
                    return true;
                }
            } else {
                File[] children = volume.listFiles();
                if (children != null) {
                    for (File child : children) {
                        File childVoice = new File(child.getPath() + "/VOICE");
                        if (childVoice.exists() && hasRecordFolder(childVoice)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasRecordFolder(File voice) {
        File[] folders = voice.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String n = file.getName();
                // The filter checks names only, so plain files named A to D also count.
                return n.equals("A") || n.equals("B") || n.equals("C") || n.equals("D");
            }
        });
        return folders != null && folders.length > 0;
    }

    /**
     * 目录(含子目录)中的文件数; 不存在时为 0
     */
    public static int getFolderFileCount(String path) {
        if (path == null) {
            return 0;
        }
        return countFiles(new File(path));
    }

    private static int countFiles(File file) {
        // Only files are counted. A missing path is neither a file nor listable, so it gives 0.
        if (file.isFile()) {
            return 1;
        }
        int count = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                count += countFiles(child);
            }
        }
        return count;
    }

    /**
     * 显示用的文件名: 去掉扩展名, 例如 "20240101_120000.wav" → "20240101_120000"
     */
    public static String ReplaceFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name starting with a dot whole, and "a.b.wav" becomes "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Errors while closing are ignored, so they never replace a method's result or its original
     * exception.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
