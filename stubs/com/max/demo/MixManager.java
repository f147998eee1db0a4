/*
 * Stand-in for the vendor's audio converter com.max.demo.MixManager (a native MP3 decoder that no
 * package registry serves). This replacement decodes MP3 with javazoom:jlayer:1.0.1 and reads the
 * 16-bit PCM WAV files the app makes, and writes a 16-bit mono PCM WAV at the asked rate (the
 * players ask for 16 kHz mono): channels are averaged, the rate changed by linear interpolation.
 */
package com.max.demo;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * {@link #TransMp3ToWav} runs on a worker thread; {@link #getCurrSizeMp3()} may be polled from
 * another thread meanwhile and tells how many source bytes have been read so far.
 */
public class MixManager {

    /** Source bytes read by the conversion in progress (or by the last one). */
    private volatile long consumed;

    public MixManager() {
    }

    public int getCurrSizeMp3() {
        return (int) Math.min(consumed, Integer.MAX_VALUE);
    }

    /**
     * Converts src (an MP3, or a RIFF/WAVE file with 16-bit PCM, told by its content) to dstWav:
     * 16-bit mono PCM at sampleRate Hz. channels and x are what the native call took; the players
     * pass 1 and 255, and the output is always mono.
     *
     * @return 0 on success, -1 when src can't be read or decoded or dstWav can't be written
     */
    public synchronized int TransMp3ToWav(String src, String dstWav, int sampleRate, int channels, int x) {
        consumed = 0;
        InputStream in = null;
        Output out = null;
        try {
            in = new BufferedInputStream(new Counting(new FileInputStream(src)), 64 * 1024);
            out = new Output(new File(dstWav), sampleRate);
            in.mark(12);
            byte[] head = new byte[12];
            new DataInputStream(in).readFully(head);
            boolean wav = new String(head, 0, 4, "ISO-8859-1").equals("RIFF")
                    && new String(head, 8, 4, "ISO-8859-1").equals("WAVE");
            if (!wav) {
                in.reset();
            }
            boolean ok = wav ? readWav(new DataInputStream(in), out) : readMp3(in, out);
            out.close();
            out = null;
            return ok ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            close(in);
            if (out != null) {
                close(out.stream);
            }
        }
    }

    /** The PCM of a 16-bit WAV: chunks up to "data", then its frames. */
    private boolean readWav(DataInputStream in, Output out) throws IOException {
        int channels = 0;
        int rate = 0;
        byte[] chunk = new byte[8];
        while (true) {
            in.readFully(chunk);
            long size = le(chunk, 4, 4) & 0xFFFFFFFFL;
            String id = new String(chunk, 0, 4, "ISO-8859-1");
            if (id.equals("fmt ")) {
                byte[] fmt = new byte[(int) size];
                in.readFully(fmt);
                if (le(fmt, 0, 2) != 1 || le(fmt, 14, 2) != 16) {
                    return false;
                }
                channels = le(fmt, 2, 2);
                rate = le(fmt, 4, 4);
            } else if (id.equals("data")) {
                break;
            } else {
                in.skipBytes((int) size);
            }
        }
        if (channels == 0) {
            return false;
        }
        out.setSource(rate, channels);
        byte[] buffer = new byte[4096 * 2 * channels];
        short[] samples = new short[buffer.length / 2];
        int n;
        while ((n = in.read(buffer, 0, buffer.length - buffer.length % 2)) > 0) {
            if (n % 2 != 0) {
                in.readFully(buffer, n, 1);
                n++;
            }
            for (int i = 0; i < n / 2; i++) {
                samples[i] = (short) le(buffer, 2 * i, 2);
            }
            out.write(samples, n / 2);
        }
        return true;
    }

    private boolean readMp3(InputStream in, Output out) throws IOException {
        Bitstream bitstream = new Bitstream(in);
        Decoder decoder = new Decoder();
        int frames = 0;
        try {
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                out.setSource(buffer.getSampleFrequency(), buffer.getChannelCount());
                out.write(buffer.getBuffer(), buffer.getBufferLength());
                frames++;
            }
        } catch (JavaLayerException e) {
            // a recording stopped in the middle of a frame: keep what was decoded before
        }
        return frames > 0;
    }

    /** 16-bit mono WAV writer: averages the channels and resamples linearly to the output rate. */
    private static final class Output {
        final File file;
        final OutputStream stream;
        final int rate;
        int channels;
        double step;        // input samples per output sample
        double next;        // input position of the next output sample
        long index;         // input position of the next input sample
        int prev;
        long dataBytes;

        Output(File file, int rate) throws IOException {
            this.file = file;
            this.rate = rate;
            stream = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
            stream.write(new byte[44]);
        }

        void setSource(int inRate, int inChannels) {
            channels = inChannels;
            step = (double) inRate / rate;
        }

        void write(short[] pcm, int length) throws IOException {
            for (int f = 0; f + channels <= length; f += channels) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += pcm[f + c];
                }
                int s = sum / channels;
                if (index == 0) {
                    prev = s;
                }
                // output samples between the previous input sample and this one
                for (; next <= index; next += step) {
                    int v = (int) Math.round(prev + (s - prev) * (next - index + 1));
                    stream.write(v);
                    stream.write(v >> 8);
                    dataBytes += 2;
                }
                prev = s;
                index++;
            }
        }

        void close() throws IOException {
            stream.close();
            byte[] h = new byte[44];
            System.arraycopy("RIFF    WAVEfmt ".getBytes("ISO-8859-1"), 0, h, 0, 16);
            putLe(h, 4, 36 + dataBytes, 4);
            putLe(h, 16, 16, 4);
            putLe(h, 20, 1, 2);             // PCM
            putLe(h, 22, 1, 2);             // mono
            putLe(h, 24, rate, 4);
            putLe(h, 28, rate * 2, 4);
            putLe(h, 32, 2, 2);
            putLe(h, 34, 16, 2);
            System.arraycopy("data".getBytes("ISO-8859-1"), 0, h, 36, 4);
            putLe(h, 40, dataBytes, 4);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(h);
            }
        }
    }

    /** Counts the source bytes read, for getCurrSizeMp3. */
    private final class Counting extends FilterInputStream {
        Counting(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                consumed += n;
            }
            return n;
        }
    }

    private static int le(byte[] b, int off, int bytes) {
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return bytes == 2 ? (short) v : v;
    }

    private static void putLe(byte[] b, int off, long v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
