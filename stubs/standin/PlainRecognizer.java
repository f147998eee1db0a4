/*
 * Stand-in for real speech-to-text. The app hands speech to cloud recognisers (Baidu's engine behind
 * MyRecognizer, Unisound, iFlytek, the vendor's ASR server), none of which can be had here. This plain
 * recogniser is what all their stand-ins use instead: it finds the voiced stretches of 16-bit
 * little-endian mono PCM by a fixed energy threshold and gives one sentence per stretch that states its
 * number and its start and end time. Silence gives none. It understands no words.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Energy-threshold recogniser over 16-bit little-endian mono PCM.
 * <p>
 * The audio is cut into frames of {@link #FRAME_MS} ms. A frame whose RMS is above {@link #THRESHOLD_RMS}
 * is voiced. A stretch starts at the first voiced frame and ends at the end of its last voiced frame once
 * {@link #HANGOVER_MS} ms in a row have stayed below the threshold. Stretches shorter than
 * {@link #MIN_STRETCH_MS} ms (clicks, blips) are ignored. Each remaining stretch gives one sentence, e.g.
 * "第1句，0.50秒至1.70秒。" or, for English, "Sentence 1, 0.50 s to 1.70 s.". Times are counted from the first
 * byte fed. Not thread-safe: one feeding thread per instance.
 */
public class PlainRecognizer {

    /** Frame length in milliseconds. */
    public static final int FRAME_MS = 20;
    /** RMS (of full scale 32768) above which a frame counts as voiced. */
    public static final double THRESHOLD_RMS = 500;
    /** Silence that closes a stretch, in milliseconds. */
    public static final int HANGOVER_MS = 300;
    /** Stretches shorter than this (in milliseconds) are ignored. */
    public static final int MIN_STRETCH_MS = 100;

    private final int sampleRate;
    private final boolean english;
    private final int frameSamples;
    private final long hangoverSamples;
    private final long minStretchSamples;

    /** Bytes of the frame being filled (always whole samples once the low byte has its high byte). */
    private final byte[] frame;
    private int frameFill;

    /** Samples fully processed so far (the stream position). */
    private long position;

    private boolean open;
    private long stretchStart;
    private long lastVoicedEnd;
    private long silentSamples;

    private int sentences;
    private float lastVolume;

    /**
     * @param sampleRate samples per second of the PCM that will be fed
     * @param lang       a server language code (cmn-Hans-CN, en-US, yue-Hant-HK, ...) or any text; one
     *                   starting with "en" gives English sentences, anything else (also null) Chinese
     */
    public PlainRecognizer(int sampleRate, String lang) {
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate " + sampleRate);
        }
        this.sampleRate = sampleRate;
        this.english = lang != null && lang.trim().toLowerCase(Locale.US).startsWith("en");
        this.frameSamples = Math.max(1, sampleRate * FRAME_MS / 1000);
        this.hangoverSamples = (long) sampleRate * HANGOVER_MS / 1000;
        this.minStretchSamples = (long) sampleRate * MIN_STRETCH_MS / 1000;
        this.frame = new byte[frameSamples * 2];
    }

    /**
     * Feeds the next bytes of the stream (a block may end in the middle of a sample or frame).
     *
     * @return the sentences whose voiced stretch ended within the data fed so far and that were not
     * returned before; empty when none
     */
    public List<String> feed(byte[] pcm, int off, int len) {
        if (pcm == null || len <= 0) {
            lastVolume = 0;
            return Collections.emptyList();
        }
        if (off < 0 || off + len > pcm.length) {
            throw new IndexOutOfBoundsException("off " + off + " len " + len + " of " + pcm.length);
        }
        List<String> out = new ArrayList<String>();
        double blockSum = 0;
        long blockCount = 0;
        for (int i = off; i < off + len; i++) {
            frame[frameFill++] = pcm[i];
            if ((frameFill & 1) == 0) {
                int s = sampleAt(frameFill - 2);
                blockSum += (double) s * s;
                blockCount++;
            }
            if (frameFill == frame.length) {
                processFrame(frameFill / 2, out);
                frameFill = 0;
            }
        }
        if (blockCount > 0) {
            lastVolume = volumeOf(Math.sqrt(blockSum / blockCount));
        } else {
            lastVolume = 0;
        }
        return out;
    }

    /**
     * Ends the stream: the samples of an unfinished frame are judged on their own and a stretch still open
     * is closed. Feeding may go on afterwards; times keep counting from the same start.
     *
     * @return the sentences this flush produced; empty when none
     */
    public List<String> finish() {
        List<String> out = new ArrayList<String>();
        int samples = frameFill / 2;
        if (samples > 0) {
            processFrame(samples, out);
        }
        frameFill = 0;
        if (open) {
            close(out);
        }
        return out;
    }

    /**
     * The sentence of the stretch that is open right now, as far as it goes (end time = end of its last
     * voiced frame, no closing full stop), or null when no stretch of at least {@link #MIN_STRETCH_MS} ms is
     * open. The final sentence of that stretch starts with this text's number and start time. (Not part of
     * the shared contract: the SDK stand-ins use it for their interim results.)
     */
    public String partial() {
        if (!open || lastVoicedEnd - stretchStart < minStretchSamples) {
            return null;
        }
        return text(sentences + 1, stretchStart, lastVoicedEnd, false);
    }

    /**
     * Loudness of the last fed block, 0..100 (0 = digital silence, 100 = full scale; 20 dB per third).
     */
    public float lastVolume() {
        return lastVolume;
    }

    /**
     * Recognises a whole buffer: feed plus finish.
     */
    public static List<String> recognize(byte[] pcm, int sampleRate, String lang) {
        PlainRecognizer r = new PlainRecognizer(sampleRate, lang);
        List<String> out = new ArrayList<String>();
        if (pcm != null) {
            out.addAll(r.feed(pcm, 0, pcm.length));
        }
        out.addAll(r.finish());
        return out;
    }

    /**
     * The PCM of a file's bytes: the "data" chunk of a RIFF/WAVE file (cut short if the file is), an empty
     * array for a RIFF/WAVE file without one, or the bytes themselves when they are not a RIFF/WAVE file.
     */
    public static byte[] pcmOfWav(byte[] fileBytes) {
        if (fileBytes == null) {
            return new byte[0];
        }
        if (fileBytes.length < 12 || !tag(fileBytes, 0, "RIFF") || !tag(fileBytes, 8, "WAVE")) {
            return fileBytes;
        }
        int p = 12;
        while (p + 8 <= fileBytes.length) {
            long size = (fileBytes[p + 4] & 0xFFL) | (fileBytes[p + 5] & 0xFFL) << 8
                    | (fileBytes[p + 6] & 0xFFL) << 16 | (fileBytes[p + 7] & 0xFFL) << 24;
            int body = p + 8;
            if (tag(fileBytes, p, "data")) {
                long end = Math.min((long) fileBytes.length, body + size);
                byte[] pcm = new byte[(int) (end - body)];
                System.arraycopy(fileBytes, body, pcm, 0, pcm.length);
                return pcm;
            }
            long next = body + size + (size & 1);
            if (next > fileBytes.length) {
                break;
            }
            p = (int) next;
        }
        return new byte[0];
    }

    private static boolean tag(byte[] b, int at, String name) {
        for (int i = 0; i < 4; i++) {
            if (b[at + i] != (byte) name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int sampleAt(int byteIndex) {
        return (short) ((frame[byteIndex] & 0xFF) | (frame[byteIndex + 1] << 8));
    }

    private void processFrame(int samples, List<String> out) {
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int s = sampleAt(i * 2);
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / samples);
        long start = position;
        long end = position + samples;
        position = end;
        if (rms > THRESHOLD_RMS) {
            if (!open) {
                open = true;
                stretchStart = start;
            }
            lastVoicedEnd = end;
            silentSamples = 0;
        } else if (open) {
            silentSamples += samples;
            if (silentSamples >= hangoverSamples) {
                close(out);
            }
        }
    }

    private void close(List<String> out) {
        open = false;
        silentSamples = 0;
        if (lastVoicedEnd - stretchStart >= minStretchSamples) {
            sentences++;
            out.add(text(sentences, stretchStart, lastVoicedEnd, true));
        }
    }

    private String text(int number, long startSample, long endSample, boolean complete) {
        String from = seconds(startSample);
        String to = seconds(endSample);
        if (english) {
            return "Sentence " + number + ", " + from + " s to " + to + " s" + (complete ? "." : "");
        }
        return "第" + number + "句，" + from + "秒至" + to + "秒" + (complete ? "。" : "");
    }

    private String seconds(long samples) {
        return String.format(Locale.US, "%.2f", samples / (double) sampleRate);
    }

    private static float volumeOf(double rms) {
        if (rms < 1) {
            return 0;
        }
        double db = 20 * Math.log10(rms / 32768.0);
        double v = (db + 60) / 60 * 100;
        return (float) Math.max(0, Math.min(100, v));
    }
}
