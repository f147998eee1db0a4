/*
 * Stand-in for the vendor's audio converter com.max.demo.MixManager (a native MP3 decoder/mixer that
 * no package registry serves). This replacement decodes MP3 with javazoom:jlayer:1.0.1 and reads
 * RIFF/WAVE sources itself, then writes a 16-bit PCM WAV at the requested sample rate and channel
 * count (the players ask for 16 kHz mono): channels are mixed down (or a mono source duplicated) and
 * the rate is changed with a windowed-sinc resampler.
 */
package com.max.demo;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Converts an MP3 (or WAV) file to a 16-bit PCM WAV file.
 * <p>
 * {@link #TransMp3ToWav} runs on a worker thread; {@link #getCurrSizeMp3()} may be polled from any
 * other thread meanwhile and tells how many bytes of the source have been consumed so far.
 */
public class MixManager {

    /** Return codes of {@link #TransMp3ToWav}: 0 is success, anything else a failure. */
    public static final int OK = 0;
    public static final int ERR_ARGUMENT = -1;
    public static final int ERR_SOURCE = -2;
    public static final int ERR_FORMAT = -3;
    public static final int ERR_OUTPUT = -4;

    /** Source bytes consumed by the conversion in progress (or by the last one). */
    private volatile long consumed;

    private final Object convertLock = new Object();

    public MixManager() {
    }

    /**
     * Source bytes consumed so far by the running conversion (the whole file once it has finished),
     * clipped to {@code Integer.MAX_VALUE}. Safe to call from any thread.
     */
    public int getCurrSizeMp3() {
        long c = consumed;
        return c > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) c;
    }

    /**
     * Decodes {@code src} (MP3, or a RIFF/WAVE file, recognised by its content) and writes
     * {@code dstWav}: 16-bit little-endian PCM, {@code sampleRate} Hz, {@code channels} (1 or 2)
     * channels.
     *
     * @param x the native library's last argument; the players always pass 255. It does not change
     *          the conversion here.
     * @return 0 on success; a negative code when the arguments are invalid, the source cannot be
     * read or holds no decodable audio, or the output cannot be written (the old {@code dstWav} is
     * then left as it was).
     */
    public int TransMp3ToWav(String src, String dstWav, int sampleRate, int channels, int x) {
        synchronized (convertLock) {
            consumed = 0;
            if (src == null || dstWav == null || sampleRate < 1000 || sampleRate > 384000
                    || channels < 1 || channels > 2) {
                return ERR_ARGUMENT;
            }
            File in = new File(src);
            if (!in.isFile() || !in.canRead()) {
                return ERR_SOURCE;
            }
            File out = new File(dstWav);
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return ERR_OUTPUT;
            }
            // Written next to the target and renamed at the end, so a failure never leaves a
            // half-written target and the source may even be the target itself.
            File part = new File(out.getAbsoluteFile().getPath() + ".part");
            int result;
            WavWriter writer = null;
            try {
                try {
                    writer = new WavWriter(part, sampleRate, channels);
                } catch (IOException e) {
                    throw new OutputFailure(e);
                }
                boolean wav;
                try (InputStream probe = new FileInputStream(in)) {
                    byte[] magic = new byte[12];
                    int n = readFully(probe, magic, 0, magic.length);
                    wav = n == 12 && magic[0] == 'R' && magic[1] == 'I' && magic[2] == 'F' && magic[3] == 'F'
                            && magic[8] == 'W' && magic[9] == 'A' && magic[10] == 'V' && magic[11] == 'E';
                }
                CountingInputStream source = new CountingInputStream(
                        new BufferedInputStream(new FileInputStream(in), 64 * 1024));
                try {
                    result = wav ? convertWav(source, writer) : convertMp3(source, writer);
                } finally {
                    try {
                        source.close();
                    } catch (IOException ignored) {
                    }
                }
                if (result == OK) {
                    writer.finish();
                    writer = null;
                    if (out.exists() && !out.delete()) {
                        result = ERR_OUTPUT;
                    } else if (!part.renameTo(out)) {
                        result = ERR_OUTPUT;
                    }
                }
            } catch (OutputFailure e) {
                result = ERR_OUTPUT;
            } catch (IOException e) {
                // The source could not be read to its end (or its chunk sizes point past it).
                result = ERR_SOURCE;
            } finally {
                if (writer != null) {
                    writer.abort();
                }
                if (part.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                }
            }
            if (result == OK) {
                consumed = in.length();
            }
            return result;
        }
    }

    // ------------------------------------------------------------------------------------------
    // MP3

    private int convertMp3(InputStream source, WavWriter writer) throws IOException {
        Bitstream bitstream = new Bitstream(source);
        Decoder decoder = new Decoder();
        Converter converter = null;
        int frames = 0;
        int badFrames = 0;
        try {
            while (true) {
                Header header;
                try {
                    header = bitstream.readFrame();
                } catch (BitstreamException e) {
                    // A damaged or cut-off tail (a recording that stopped mid-frame) ends the
                    // stream; what was decoded before it is kept.
                    break;
                }
                if (header == null) {
                    break;
                }
                SampleBuffer output;
                try {
                    output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                } catch (Exception e) {
                    // One undecodable frame is skipped; a run of them means this is no MP3.
                    bitstream.closeFrame();
                    if (++badFrames > 32 && frames == 0) {
                        return ERR_FORMAT;
                    }
                    continue;
                }
                bitstream.closeFrame();
                int rate = output.getSampleFrequency();
                int inChannels = output.getChannelCount();
                int length = output.getBufferLength();
                if (rate <= 0 || inChannels <= 0 || length <= 0) {
                    continue;
                }
                if (converter == null || converter.inRate != rate || converter.inChannels != inChannels) {
                    if (converter != null) {
                        converter.flush(writer);
                    }
                    converter = new Converter(rate, inChannels, writer.sampleRate, writer.channels);
                }
                converter.push(output.getBuffer(), length, writer);
                frames++;
            }
        } finally {
            try {
                bitstream.close();
            } catch (BitstreamException ignored) {
            }
        }
        if (frames == 0 || converter == null) {
            return ERR_FORMAT;
        }
        converter.flush(writer);
        return OK;
    }

    // ------------------------------------------------------------------------------------------
    // WAV

    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_FLOAT = 3;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private int convertWav(InputStream source, WavWriter writer) throws IOException {
        byte[] head = new byte[12];
        if (readFully(source, head, 0, 12) != 12) {
            return ERR_FORMAT;
        }
        int format = -1;
        int inChannels = 0;
        int rate = 0;
        int bits = 0;
        int blockAlign = 0;
        long dataSize = -1;
        byte[] chunk = new byte[8];
        while (true) {
            if (readFully(source, chunk, 0, 8) != 8) {
                return ERR_FORMAT;
            }
            String id = new String(chunk, 0, 4, "ISO-8859-1");
            long size = le32(chunk, 4) & 0xFFFFFFFFL;
            if (id.equals("fmt ")) {
                if (size < 16 || size > 4096) {
                    return ERR_FORMAT;
                }
                byte[] fmt = new byte[(int) size];
                if (readFully(source, fmt, 0, fmt.length) != fmt.length) {
                    return ERR_FORMAT;
                }
                format = le16(fmt, 0);
                inChannels = le16(fmt, 2);
                rate = le32(fmt, 4);
                blockAlign = le16(fmt, 12);
                bits = le16(fmt, 14);
                if (format == FORMAT_EXTENSIBLE && size >= 26) {
                    // The first two bytes of the sub-format GUID carry the plain format code.
                    format = le16(fmt, 24);
                }
                if ((size & 1) != 0) {
                    skipFully(source, 1);
                }
            } else if (id.equals("data")) {
                // A recorder that was switched off mid-recording may leave 0 (or -1) here: the
                // audio then runs to the end of the file.
                dataSize = (size == 0 || size == 0xFFFFFFFFL) ? Long.MAX_VALUE : size;
                break;
            } else {
                skipFully(source, size + (size & 1));
            }
        }
        if (inChannels <= 0 || rate <= 0 || format < 0) {
            return ERR_FORMAT;
        }
        int bytesPerSample = (bits + 7) / 8;
        boolean supported = (format == FORMAT_PCM && bytesPerSample >= 1 && bytesPerSample <= 4)
                || (format == FORMAT_FLOAT && (bits == 32 || bits == 64));
        if (!supported) {
            return ERR_FORMAT;
        }
        int frameBytes = Math.max(blockAlign, bytesPerSample * inChannels);
        Converter converter = new Converter(rate, inChannels, writer.sampleRate, writer.channels);
        int framesPerBlock = 4096;
        byte[] block = new byte[frameBytes * framesPerBlock];
        float[] samples = new float[inChannels * framesPerBlock];
        long remaining = dataSize;
        int carry = 0;
        while (remaining > 0) {
            int want = (int) Math.min(block.length - carry, remaining);
            int n = source.read(block, carry, want);
            if (n < 0) {
                break;
            }
            remaining -= n;
            int have = carry + n;
            int whole = have / frameBytes;
            for (int f = 0; f < whole; f++) {
                int base = f * frameBytes;
                for (int c = 0; c < inChannels; c++) {
                    samples[f * inChannels + c] = sampleAt(block, base + c * bytesPerSample, format, bytesPerSample);
                }
            }
            converter.pushFloat(samples, whole * inChannels, writer);
            carry = have - whole * frameBytes;
            if (carry > 0) {
                System.arraycopy(block, whole * frameBytes, block, 0, carry);
            }
        }
        converter.flush(writer);
        return OK;
    }

    /** One sample scaled to [-1, 1). */
    private static float sampleAt(byte[] b, int off, int format, int bytes) {
        if (format == FORMAT_FLOAT) {
            if (bytes == 4) {
                return Float.intBitsToFloat(le32(b, off));
            }
            long lo = le32(b, off) & 0xFFFFFFFFL;
            long hi = le32(b, off + 4) & 0xFFFFFFFFL;
            return (float) Double.longBitsToDouble(lo | (hi << 32));
        }
        switch (bytes) {
            case 1:
                return ((b[off] & 0xFF) - 128) / 128f;
            case 2:
                return ((short) ((b[off] & 0xFF) | (b[off + 1] << 8))) / 32768f;
            case 3:
                return ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | (b[off + 2] << 16)) / 8388608f;
            default:
                return le32(b, off) / 2147483648f;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Channel mixing and resampling

    /** Mixes interleaved input channels to the output channels and resamples each of them. */
    private static final class Converter {
        final int inRate;
        final int inChannels;
        final int outChannels;
        final Resampler[] resamplers;
        final float[][] planes;
        float[] interleaved = new float[0];

        Converter(int inRate, int inChannels, int outRate, int outChannels) {
            this.inRate = inRate;
            this.inChannels = inChannels;
            this.outChannels = outChannels;
            resamplers = new Resampler[outChannels];
            planes = new float[outChannels][];
            for (int c = 0; c < outChannels; c++) {
                resamplers[c] = new Resampler(inRate, outRate);
                planes[c] = new float[0];
            }
        }

        void push(short[] pcm, int length, WavWriter writer) throws IOException {
            if (interleaved.length < length) {
                interleaved = new float[length];
            }
            for (int i = 0; i < length; i++) {
                interleaved[i] = pcm[i] / 32768f;
            }
            pushFloat(interleaved, length, writer);
        }

        void pushFloat(float[] data, int length, WavWriter writer) throws IOException {
            int frames = length / inChannels;
            if (frames == 0) {
                return;
            }
            for (int c = 0; c < outChannels; c++) {
                if (planes[c].length < frames) {
                    planes[c] = new float[frames];
                }
            }
            for (int f = 0; f < frames; f++) {
                int base = f * inChannels;
                if (outChannels == 1) {
                    float sum = 0;
                    for (int c = 0; c < inChannels; c++) {
                        sum += data[base + c];
                    }
                    planes[0][f] = sum / inChannels;
                } else if (inChannels == 1) {
                    planes[0][f] = data[base];
                    planes[1][f] = data[base];
                } else {
                    // Two output channels from two or more input channels: left and right kept,
                    // any further channels mixed into both.
                    float extra = 0;
                    for (int c = 2; c < inChannels; c++) {
                        extra += data[base + c];
                    }
                    float scale = inChannels > 2 ? 1f / (1 + (inChannels - 2) / 2f) : 1f;
                    planes[0][f] = (data[base] + extra / 2) * scale;
                    planes[1][f] = (data[base + 1] + extra / 2) * scale;
                }
            }
            for (int c = 0; c < outChannels; c++) {
                resamplers[c].push(planes[c], frames);
            }
            drain(writer);
        }

        void flush(WavWriter writer) throws IOException {
            for (Resampler r : resamplers) {
                r.finish();
            }
            drain(writer);
        }

        private void drain(WavWriter writer) throws IOException {
            int n = Integer.MAX_VALUE;
            for (Resampler r : resamplers) {
                n = Math.min(n, r.available());
            }
            if (n <= 0) {
                return;
            }
            writer.write(resamplers, n);
        }
    }

    /**
     * Streaming band-limited resampler for one channel: each output sample is the input convolved
     * with a Blackman-windowed sinc low-pass whose cut-off sits below the lower of the two Nyquist
     * frequencies (no aliasing when going down, e.g. 44.1 kHz to 16 kHz). Equal rates pass through.
     */
    static final class Resampler {
        private static final int ZERO_CROSSINGS = 10;
        private static final int TABLE_STEPS = 512;

        private final boolean passThrough;
        private final double step;       // input samples per output sample
        private final double cutoff;     // fraction of the input Nyquist frequency
        private final double halfWidth;  // kernel half width, in input samples
        private final float[] table;     // kernel at d = i / TABLE_STEPS, d in input samples

        private float[] in = new float[8192];
        private long inStart;            // absolute index of in[0]
        private int inCount;             // valid samples in in[]
        private long inTotal;            // samples pushed so far
        private long outIndex;           // next output sample
        private boolean finished;

        private float[] out = new float[8192];
        private int outCount;

        Resampler(int inRate, int outRate) {
            passThrough = inRate == outRate;
            step = (double) inRate / outRate;
            cutoff = Math.min(1.0, (double) outRate / inRate) * 0.92;
            halfWidth = ZERO_CROSSINGS / cutoff;
            if (passThrough) {
                table = null;
            } else {
                int size = (int) Math.ceil(halfWidth * TABLE_STEPS) + 2;
                table = new float[size];
                for (int i = 0; i < size; i++) {
                    double d = (double) i / TABLE_STEPS;
                    if (d >= halfWidth) {
                        table[i] = 0f;
                        continue;
                    }
                    double xc = cutoff * d;
                    double sinc = xc == 0 ? 1.0 : Math.sin(Math.PI * xc) / (Math.PI * xc);
                    double w = d / halfWidth; // 0..1
                    double blackman = 0.42 + 0.5 * Math.cos(Math.PI * w) + 0.08 * Math.cos(2 * Math.PI * w);
                    table[i] = (float) (cutoff * sinc * blackman);
                }
            }
        }

        void push(float[] data, int n) {
            if (passThrough) {
                ensureOut(outCount + n);
                System.arraycopy(data, 0, out, outCount, n);
                outCount += n;
                inTotal += n;
                return;
            }
            if (inCount + n > in.length) {
                float[] bigger = new float[Math.max(in.length * 2, inCount + n)];
                System.arraycopy(in, 0, bigger, 0, inCount);
                in = bigger;
            }
            System.arraycopy(data, 0, in, inCount, n);
            inCount += n;
            inTotal += n;
            produce();
        }

        /** No more input: the output runs to the end of the input, the kernel's tail reading zeros. */
        void finish() {
            if (finished) {
                return;
            }
            finished = true;
            if (!passThrough) {
                produce();
            }
        }

        int available() {
            return outCount;
        }

        /** Output sample {@code i} of those not yet consumed (0 = the oldest). */
        float get(int i) {
            return out[i];
        }

        /** Drops the {@code n} oldest output samples once they were written. */
        void consume(int n) {
            System.arraycopy(out, n, out, 0, outCount - n);
            outCount -= n;
        }

        private void produce() {
            while (true) {
                double t = outIndex * step;
                if (finished) {
                    if (t >= inTotal) {
                        break;
                    }
                } else if (t + halfWidth >= inTotal) {
                    break;
                }
                long first = (long) Math.ceil(t - halfWidth);
                long last = (long) Math.floor(t + halfWidth);
                double sum = 0;
                for (long k = Math.max(first, inStart); k <= last && k < inTotal; k++) {
                    double d = Math.abs(t - k) * TABLE_STEPS;
                    int i = (int) d;
                    if (i + 1 >= table.length) {
                        continue;
                    }
                    float frac = (float) (d - i);
                    float h = table[i] + (table[i + 1] - table[i]) * frac;
                    sum += in[(int) (k - inStart)] * h;
                }
                ensureOut(outCount + 1);
                out[outCount++] = (float) sum;
                outIndex++;
            }
            // Keep only the history the next output still needs.
            long keepFrom = (long) Math.ceil(outIndex * step - halfWidth) - 1;
            int drop = (int) Math.max(0, Math.min(inCount, keepFrom - inStart));
            if (drop > 0) {
                System.arraycopy(in, drop, in, 0, inCount - drop);
                inCount -= drop;
                inStart += drop;
            }
        }

        private void ensureOut(int size) {
            if (size > out.length) {
                float[] bigger = new float[Math.max(out.length * 2, size)];
                System.arraycopy(out, 0, bigger, 0, outCount);
                out = bigger;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Output

    /** Writes 16-bit little-endian PCM and fills in the RIFF sizes at the end. */
    private static final class WavWriter {
        final int sampleRate;
        final int channels;
        private final File file;
        private final OutputStream out;
        private long dataBytes;
        private byte[] buffer = new byte[0];

        WavWriter(File file, int sampleRate, int channels) throws IOException {
            this.file = file;
            this.sampleRate = sampleRate;
            this.channels = channels;
            out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
            out.write(new byte[44]); // header, written by finish()
        }

        void write(Resampler[] planes, int frames) throws IOException {
            int size = frames * channels * 2;
            if (buffer.length < size) {
                buffer = new byte[size];
            }
            int p = 0;
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    float v = planes[c].get(f) * 32767f;
                    int s = Math.round(v);
                    if (s > 32767) {
                        s = 32767;
                    } else if (s < -32768) {
                        s = -32768;
                    }
                    buffer[p++] = (byte) s;
                    buffer[p++] = (byte) (s >> 8);
                }
            }
            for (Resampler r : planes) {
                r.consume(frames);
            }
            try {
                out.write(buffer, 0, size);
            } catch (IOException e) {
                throw new OutputFailure(e);
            }
            dataBytes += size;
        }

        void finish() throws IOException {
            try {
                out.close();
            } catch (IOException e) {
                throw new OutputFailure(e);
            }
            if (dataBytes > 0xFFFFFFFFL - 36) {
                throw new OutputFailure(new IOException("WAV too large"));
            }
            byte[] h = new byte[44];
            put(h, 0, "RIFF");
            putLe32(h, 4, (int) (36 + dataBytes));
            put(h, 8, "WAVE");
            put(h, 12, "fmt ");
            putLe32(h, 16, 16);
            putLe16(h, 20, 1);
            putLe16(h, 22, channels);
            putLe32(h, 24, sampleRate);
            putLe32(h, 28, sampleRate * channels * 2);
            putLe16(h, 32, channels * 2);
            putLe16(h, 34, 16);
            put(h, 36, "data");
            putLe32(h, 40, (int) dataBytes);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(0);
                raf.write(h);
            } catch (IOException e) {
                throw new OutputFailure(e);
            }
        }

        void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        private static void put(byte[] b, int off, String s) {
            for (int i = 0; i < 4; i++) {
                b[off + i] = (byte) s.charAt(i);
            }
        }

        private static void putLe16(byte[] b, int off, int v) {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
        }

        private static void putLe32(byte[] b, int off, int v) {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
            b[off + 2] = (byte) (v >> 16);
            b[off + 3] = (byte) (v >> 24);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** An error writing the output, told apart from errors reading the source. */
    private static final class OutputFailure extends IOException {
        OutputFailure(IOException cause) {
            super(cause);
        }
    }

    /** Counts the source bytes read, which is what {@link #getCurrSizeMp3()} reports. */
    private final class CountingInputStream extends FilterInputStream {
        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                consumed++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                consumed += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long s = super.skip(n);
            if (s > 0) {
                consumed += s;
            }
            return s;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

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

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }
}
