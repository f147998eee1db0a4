package com.caltadex.recordvtr8062;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import com.caltadex.recordvtr8062.tool.Constant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import standin.VendorServer;
import standin.Vtr8062Recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host (a phone) gives the app in a real run: permissions, storage, Bluetooth with the
 * recorder in range, and time for background threads. Shared by the tests.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Grants every permission the manifest asks for, as the user would. */
    public static void grantAll() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Points the app's folders at this test's external storage (Constant keeps the first test's). */
    public static void freshStorage() {
        Constant.SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        Constant.LOCAL_OTG_PATH = Constant.SD_PATH + "/" + Constant.DEVICE_NAME;
        Constant.mResultPath = Constant.LOCAL_OTG_PATH + "/Text/";
        Constant.mLocalPath = Constant.LOCAL_OTG_PATH + "/Record/";
        Constant.mResultLocalPath = Constant.mResultPath + "Record/";
        Constant.mTmpPath = Constant.LOCAL_OTG_PATH + "/Tmp/";
        Constant.mRawPath = Constant.LOCAL_OTG_PATH + "/Raw/";
    }

    /** Bluetooth on and the recorder stand-in in range, idle; returns the recorder's device. */
    public static BluetoothDevice recorder() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(Vtr8062Recorder.ADDRESS);
        shadowOf(device).setName(Vtr8062Recorder.NAME);
        Vtr8062Recorder.get().reset();
        return device;
    }

    /** Runs the main looper until cond holds, for at most ms of real time; background threads go on meanwhile. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    /** Like waitFor, but the main looper's clock moves on with real time, so delayed messages come due as on a phone. */
    public static boolean waitLive(BooleanSupplier cond, long ms) {
        long start = System.nanoTime();
        long done = 0;
        while (true) {
            long now = (System.nanoTime() - start) / 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            if (cond.getAsBoolean()) {
                return true;
            }
            if (now >= ms) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The recorder's phone audio (HFP) is on, as the user turns it on in the system's Bluetooth settings. */
    public static void headset(BluetoothDevice device) {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * The microphone hears a speaker: voiced stretches (a loud 440 Hz tone) between silences, given as pairs of
     * start and length in ms. Every AudioRecord the app opens hears it from its own start (16 kHz mono PCM).
     */
    public static void micSpeech(int... startAndLengthMs) {
        Map<AudioRecord, long[]> positions = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int off, int len, boolean blocking) {
                long[] pos;
                synchronized (positions) {
                    pos = positions.computeIfAbsent(record, r -> new long[1]);
                }
                for (int i = 0; i + 1 < len; i += 2) {
                    long n = pos[0]++;
                    short v = 0;
                    for (int k = 0; k + 1 < startAndLengthMs.length; k += 2) {
                        if (n >= startAndLengthMs[k] * 16L && n < (startAndLengthMs[k] + startAndLengthMs[k + 1]) * 16L) {
                            v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000.0));
                        }
                    }
                    data[off + i] = (byte) v;
                    data[off + i + 1] = (byte) (v >> 8);
                }
                return len;
            }
        });
    }

    /**
     * Asserts that a speech file holds the server's MP3 of each piece, one after another, and that
     * JLayer decodes it from start to end to as many samples as the pieces have together.
     */
    public static void assertSpeech(byte[] file, String... pieces) throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        int samples = 0;
        for (String piece : pieces) {
            byte[] mp3 = VendorServer.ttsMp3(piece);
            joined.write(mp3);
            samples += mp3Samples(mp3);
        }
        assertArrayEquals(joined.toByteArray(), file);
        assertEquals(samples, mp3Samples(file));
    }

    /** Decodes every frame; each byte of the file must lie in one. */
    private static int mp3Samples(byte[] mp3) throws Exception {
        Bitstream in = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        int bytes = 0;
        int samples = 0;
        for (Header h = in.readFrame(); h != null; h = in.readFrame()) {
            bytes += h.framesize + 4;
            samples += ((SampleBuffer) decoder.decodeFrame(h, in)).getBufferLength();
            in.closeFrame();
        }
        assertEquals(mp3.length, bytes);
        return samples;
    }
}
