/*
 * Drives the recording tab of MainActivity under Robolectric and checks, after each tap or
 * broadcast, both the app's shared flags in Constant and the state reported by the recorder from
 * Vtr8062Recorder.get(), whose state the app's commands change. Each test takes its activity from
 * RecorderApp: linked() for an app that is already connected, or launch() and then main() when the
 * recorder must be set up first. Waits go through live, which waits for a condition for up to a
 * given number of milliseconds. With a condition that never holds, live only lets that time pass
 * so that timers and replies can run. The microphone installed in setUp feeds one fixed sample, so
 * the phone's WAV copy can be checked byte by byte.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.tool.audio.AudioFileFunc;
import com.caltadex.recordvtr8062.ui.MainActivity;
import com.caltadex.recordvtr8062.ui.RecorderApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.time.Duration;

import standin.Vtr8062Recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: recording on the recorder from the recording tab, and the phone's own copy. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFragmentTest {
    /**
     * One recorder shared by the tests. Tests set its replies with answer, cut its link with
     * dropLink and call reset, after which isClockSet reads false in the first test. They then
     * read its state to see what the app sent.
     */
    private final Vtr8062Recorder recorder = Vtr8062Recorder.get();
    /**
     * Set by each test before tap or text is called, because both look up views in it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        RecorderApp.host();
        // the microphone: every sample 0x1234
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Writes two bytes at a time as little-endian 16-bit samples, low byte 0x34 then
                // high byte 0x12. The bound i + 1 < len keeps writes inside off to off + len.
                for (int i = 0; i + 1 < len; i += 2) {
                    b[off + i] = 0x34;
                    b[off + i + 1] = 0x12;
                }
                return len;
            }
        });
    }

    @After
    public void tearDown() {
        // @After runs after every test, pass or fail, so the RecorderApp set-up is always undone.
        RecorderApp.closeAll();
    }

    private void tap(int id) {
        RecorderApp.tap(main.findViewById(id));
    }

    private String text(int id) {
        // The cast assumes the id names a TextView; any other view type throws ClassCastException.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean live(java.util.function.BooleanSupplier cond, long ms) {
        // Returns whether cond held before ms milliseconds passed. The tests ignore the result
        // where they only need time to pass.
        return TestHost.waitLive(cond, ms);
    }

    /**
     * Walks one full cycle (start, pause, resume, stop) and then a second start. After each tap it
     * checks the Constant flags, the recorder's state and the text of the left label.
     */
    @Test
    public void startPauseResumeStopDriveTheRecorderAndTheScreen() {
        main = RecorderApp.linked();
        tap(R.id.img_record_start);
        assertTrue(live(() -> Constant.isRecord, 3000));
        // the first start set the recorder's clock first
        assertTrue(recorder.isClockSet());
        // The clock the app sent must lie within a minute of the phone's time: a difference of
        // 2000 ms passes, 61000 ms fails.
        assertTrue(Math.abs(recorder.getClockMillis() - System.currentTimeMillis()) < 60000);
        assertEquals(Vtr8062Recorder.RECORDING, recorder.getState());
        assertEquals(main.getString(R.string.tv_pause_record), text(R.id.record_left));
        // The shown timer must move off 00:00:00 within 1.5 s of recording.
        assertTrue(live(() -> !text(R.id.time_tv).equals("00:00:00"), 1500));

        tap(R.id.img_record_pause);
        assertTrue(live(() -> Constant.isPause, 1000));
        assertEquals(Vtr8062Recorder.PAUSED, recorder.getState());
        assertEquals(main.getString(R.string.tv_continue_record), text(R.id.record_left));
        // Kept to prove the timer is frozen: after 1.2 s of waiting, the text must read the same.
        String paused = text(R.id.time_tv);
        live(() -> false, 1200);
        assertEquals(paused, text(R.id.time_tv));

        // The start button also resumes a paused recording, which puts the recorder back to
        // RECORDING.
        tap(R.id.img_record_start);
        assertTrue(live(() -> Constant.isRecord, 1000));
        assertEquals(Vtr8062Recorder.RECORDING, recorder.getState());

        tap(R.id.img_record_stop);
        assertTrue(live(() -> !Constant.isRecord && !Constant.isPause, 1000));
        assertEquals(Vtr8062Recorder.IDLE, recorder.getState());
        assertEquals("00:00:00", text(R.id.time_tv));
        assertEquals(main.getString(R.string.tv_start_record), text(R.id.record_left));

        // later starts go without setting the clock; the 10 s heartbeat notices a stop on the recorder itself
        recorder.reset();
        tap(R.id.img_record_start);
        assertTrue(live(() -> Constant.isRecord, 3000));
        assertFalse(recorder.isClockSet());
        recorder.answer(Tool.HexCommandtoByte("AE 08 02 00 00 0A 00 BF"));
        // 11000 ms leaves room for one full 10 s heartbeat plus 1 s for its reply to take effect.
        assertTrue(live(() -> !Constant.isRecord, 11000));
        assertEquals("00:00:00", text(R.id.time_tv));
    }

    /**
     * Records across a pause, then checks that the phone's copy is a single WAV. Its header must
     * match 16 kHz mono 16-bit PCM, and every sample must be the microphone's.
     */
    @Test
    public void phoneCopyOfPausedAndResumedRecordingIsOneWav() throws Exception {
        main = RecorderApp.linked();
        Dialog[] saving = new Dialog[1];
        // Keeps the latest dialog only if it is showing and its message starts with
        // save_audio_file, so an unrelated dialog is not mistaken for the saving one.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // MainActivity got it first and shows its "saving" dialog until WRITE_FILE_END
                Dialog d = ShadowDialog.getLatestDialog();
                TextView t = d.findViewById(R.id.tv_dialog_wait);
                if (d.isShowing() && t.getText().toString().startsWith(main.getString(R.string.save_audio_file))) {
                    saving[0] = d;
                }
            }
        }, new IntentFilter("com.caltadex.recordvtr8062.WRITE_FILE_START"));
        SharedPreferencesUtils.setFirstRec(true);
        tap(R.id.img_record_start);
        assertTrue(live(() -> Constant.isRecord, 3000));
        // About 1 s recorded, 1 s paused, then 1 s recorded again.
        live(() -> false, 1000);
        tap(R.id.img_record_pause);
        live(() -> false, 1000);
        tap(R.id.img_record_start);
        live(() -> false, 1000);
        tap(R.id.img_record_stop);
        // The saving dialog was caught and has since closed, which marks the end of writing the
        // file.
        assertTrue(live(() -> saving[0] != null && !saving[0].isShowing(), 3000));

        // Exactly one .wav file in the local folder means the two recorded stretches went into one
        // file, not one file each.
        File[] wavs = new File(Constant.mLocalPath).listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, wavs.length);
        byte[] all = Files.readAllBytes(wavs[0].toPath());
        // Every byte after the 44-byte header counts as sample data.
        int data = all.length - 44;
        // The expected header, in little-endian order: RIFF size data + 36, a 16-byte fmt chunk of
        // format 1 (PCM), 1 channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2, 16
        // bits, then the data size. For 64000 bytes of data the RIFF size is 64036.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(data + 36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        assertArrayEquals(h.array(), Arrays.copyOf(all, 44));
        // both stretches, about 2 s, and nothing but the microphone's samples
        assertTrue(data > 32000 && data < 6 * 32000);
        // Each 16-bit sample must be the pair 0x34, 0x12. A stretch of silence or a second header
        // inside the data would fail here.
        for (int i = 44; i < all.length; i += 2) {
            assertEquals(0x34, all[i]);
            assertEquals(0x12, all[i + 1]);
        }
    }

    /**
     * Starts the app while the recorder already reports a recording. Checks that the screen and
     * the shown time follow it, that a status frame cut short is ignored, and that a recording
     * reply handled after the link drops starts no copy.
     */
    @Test
    public void statusReplyOfARecordingAlreadyRunningBringsTheScreenInStep() {
        // Set before launch, so the reply is already in place when the app first asks.
        recorder.answer(Tool.HexCommandtoByte("AE 08 01 00 00 09 00 BF"));
        // Moves Robolectric's clock on by 65 s before the app starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        TestHost.headset(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Vtr8062Recorder.ADDRESS));
        RecorderApp.launch();
        main = RecorderApp.main();
        // the answer to the link's first status query, before anything else is asked
        assertTrue(live(() -> Constant.isRecord, 500));
        assertEquals(main.getString(R.string.tv_pause_record), text(R.id.record_left));
        // Turns hh:mm:ss into seconds: 00:01:05 gives 0 × 3600 + 1 × 60 + 5 = 65. The result may
        // differ from the recorder's own count by at most 1 s.
        String[] t = text(R.id.time_tv).split(":");
        long shown = Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
        assertTrue(shown + " s", Math.abs(shown - recorder.getElapsedSeconds()) <= 1);
        // the phone keeps its copy and the 10 s heartbeat follows the recorder from here on
        assertEquals(1, AudioFileFunc.isStatus);
        recorder.answer(Tool.HexCommandtoByte("AE 08 02 00 00 0A 00 BF"));
        // As in the first test, 11 s covers one 10 s heartbeat.
        assertTrue(live(() -> !Constant.isRecord, 11000));

        // a status reply cut short (7 fields) is passed over
        Thrown thrown = new Thrown();
        // Registered only around the single post below, so exceptions from other posts are not
        // counted.
        EventBus.getDefault().register(thrown);
        // This frame has 7 fields, two fewer than the 9 in the frame posted at the end. The list
        // staying empty shows that no subscriber threw on it.
        EventBus.getDefault().post(new Event.EventSendMsg(1, "EF 20 04 01 00 00 05"));
        EventBus.getDefault().unregister(thrown);
        assertEquals(Collections.emptyList(), thrown.list);

        // a "recording" reply read just before the link drops and handled after it starts no copy
        recorder.dropLink();
        assertTrue(live(() -> !Constant.isConnected, 2000));
        EventBus.getDefault().post(new Event.EventSendMsg(1, "EF 20 04 01 00 00 05 00 BF"));
        // 200 ms gives the posted frame time to be handled; isStatus must stay 0.
        live(() -> false, 200);
        assertEquals(0, AudioFileFunc.isStatus);
    }

    /** What the app's subscribers throw: EventBus catches it and posts it as this event. */
    public static class Thrown {
        public final List<Throwable> list = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent e) {
            list.add(e.throwable);
        }
    }

    /**
     * Sends START and STOP both from a second installed package and from the app itself. The
     * recorder must react only to the app's own broadcasts.
     */
    @Test
    public void startAndStopBroadcastsAreTakenFromThisAppOnly() throws Exception {
        main = RecorderApp.linked();
        // Robolectric's package manager learns of com.example.other, so createPackageContext can
        // return a context for that package instead of throwing.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(main.getPackageManager()).installPackage(info);
        Context other = main.createPackageContext(info.packageName, 0);

        other.sendBroadcast(new Intent("com.caltadex.recordvtr8062.START"));
        // 500 ms in which the other package's START would take effect if it were accepted; the
        // recorder must still be IDLE.
        live(() -> false, 500);
        assertEquals(Vtr8062Recorder.IDLE, recorder.getState());
        main.sendBroadcast(new Intent("com.caltadex.recordvtr8062.START"));
        assertTrue(live(() -> Constant.isRecord, 3000));
        assertEquals(Vtr8062Recorder.RECORDING, recorder.getState());

        other.sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
        live(() -> false, 500);
        // With recording running, a STOP from the other package must leave the recorder RECORDING.
        assertEquals(Vtr8062Recorder.RECORDING, recorder.getState());
        main.sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
        assertTrue(live(() -> !Constant.isRecord, 1000));
        assertEquals(Vtr8062Recorder.IDLE, recorder.getState());
    }

    /**
     * Checks the app's answers to three cases: a stop with nothing recording, a start the recorder
     * refuses, and a start after the link is gone.
     */
    @Test
    public void refusalsAndAFailedReply() {
        main = RecorderApp.linked();
        tap(R.id.img_record_stop);
        assertEquals(main.getString(R.string.tv_no_record), ShadowToast.getTextOfLatestToast());

        // the recorder was started on its own: it refuses the start ("32")
        recorder.answer(Tool.HexCommandtoByte("AE 08 01 00 00 09 00 BF"));
        SharedPreferencesUtils.setFirstRec(true);
        tap(R.id.img_record_start);
        // The refusal must show as the send_error toast within 0.5 s. After another 2.5 s the app
        // must not be recording, and the label must read start again.
        live(() -> false, 500);
        assertEquals(main.getString(R.string.send_error), ShadowToast.getTextOfLatestToast());
        live(() -> false, 2500);
        assertFalse(Constant.isRecord);
        assertEquals(main.getString(R.string.tv_start_record), text(R.id.record_left));

        // the link drops
        recorder.dropLink();
        // Up to 2 s for the app to see the link gone; then the status line must show
        // device_dis_conn.
        assertTrue(live(() -> !Constant.isConnected, 2000));
        assertEquals(main.getString(R.string.device_dis_conn), text(R.id.device_status));
        // Checked at once with no wait, so the not-connected toast must come from the tap itself.
        tap(R.id.img_record_start);
        assertEquals(main.getString(R.string.tv_not_connected), ShadowToast.getTextOfLatestToast());
    }
}
