/*
 * Tests the two playback screens, PlayRecordActivity for recorder files and PlayRecord2Activity
 * for phone recordings, by opening each with an Intent that carries a file bean. setUp grants
 * permissions, clears storage, starts VendorServer and installs static ShadowMediaPlayer hooks.
 * Those hooks collect every MediaPlayer created, give each source durationMs, and log and pause
 * each player 1 ms after it starts. Tests write WAV files with wav(), open a screen and advance
 * the main looper with until(). They answer dialogs with answer() and check the text views, saved
 * transcript files and broadcasts. Because the hooks read durationMs and playThrough, a test must
 * set those before it opens a screen.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.bean.DirRecordFileBean;
import com.caltadex.recordvtr8062.bean.RecordingFileBean;
import com.caltadex.recordvtr8062.google.SpeakManager;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;
import standin.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing and transcribing a recording: PlayRecordActivity (recorder files) and PlayRecord2Activity
 * (phone recordings), started with their intents, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRecordActivityTest {
    /**
     * The text result_log shows once transcription has finished; transcribed() waits for it.
     */
    private static final String DONE = "转写完成";
    private VendorServer server;
    /**
     * Every MediaPlayer created since setUp or the last clear(), in creation order; players.get(0)
     * is the screen's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Data sources of players that reached the 1 ms mark, so a source in this list has really
     * started playing.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Duration, in milliseconds, given to every source opened afterwards; tests change it before
     * open() to match the WAV's length.
     */
    private int durationMs = 3000;
    /**
     * Players pause as they start unless a test wants them played through: while one plays, the
     * screen's progress loop draws frame after frame, each moving the looper's clock on.
     */
    private boolean playThrough;

    @Before
    public void setUp() throws Exception {
        TestHost.grantAll();
        TestHost.freshStorage();
        server = VendorServer.start();
        Constant.isBdRec = true;
        Constant.isConnected = false;
        // These ShadowMediaPlayer hooks are static, so setUp installs them again for each test.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // played lists the sources that started playing
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
            // Fires 1 ms into playback. It records the source and pauses at once unless
            // playThrough is true.
            info.scheduleEventAtOffset(1, (mp, shadow) -> {
                played.add(shadow.getDataSource());
                if (!playThrough) {
                    mp.pause();
                }
            });
            return info;
        });
        // SpeakManager is initialised before any screen opens; the TTS test depends on it.
        SpeakManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        Constant.isConnected = false;
        Constant.isBdRec = true;
    }

    /** 16 kHz mono 16-bit WAV, a 300 Hz tone (voice) in the given [from, to) seconds. */
    private static File wav(String path, double seconds, double... voiced) throws Exception {
        // Sample count at 16000 per second; for example, 3 s gives 48000 samples, 96000 data bytes
        // and a 96044-byte buffer with the 44-byte header.
        int n = (int) (seconds * 16000);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical PCM header: RIFF size is 36 plus data size, fmt chunk length 16, format 1, one
        // channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2, 16 bits, then the data
        // size.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + 2 * n).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double t = i / 16000.0;
            boolean voice = false;
            // voiced is read in pairs, each [from, to) in seconds; an odd count throws at voiced[k
            // + 1]. With voiced 0.5, 1.5, a sample at t = 1.0 is tone and one at t = 1.5 is
            // silence.
            for (int k = 0; k < voiced.length; k += 2) {
                voice |= t >= voiced[k] && t < voiced[k + 1];
            }
            // Amplitude 8000 stays well inside the 16-bit range; every unvoiced sample is exactly
            // zero.
            b.putShort((short) (voice ? 8000 * Math.sin(2 * Math.PI * 300 * t) : 0));
        }
        File file = new File(path);
        // Creates the folder first, because the paths include sub-folders such as "A/" under fresh
        // storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> screen, File file,
                                                                String transcript) {
        // PlayRecordActivity takes a DirRecordFileBean and the other screen a RecordingFileBean. A
        // null transcript marks the file as not yet transcribed, so the screen starts recognition
        // itself.
        Serializable bean;
        if (screen == PlayRecordActivity.class) {
            DirRecordFileBean dir = new DirRecordFileBean(false);
            dir.set_path(file.getPath());
            dir.set_title(file.getName());
            dir.setTransfer(transcript != null);
            dir.set_resultPath(transcript);
            bean = dir;
        } else {
            RecordingFileBean local = new RecordingFileBean();
            local.set_path(file.getPath());
            local.set_title(file.getName());
            local.setTransfer(transcript != null);
            local.set_resultPath(transcript);
            bean = local;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("recordingFile_bean", bean);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the main looper with its clock (delayed messages too) until cond holds. */
    private static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        // The deadline is wall-clock time, because recognition runs on real threads. Each round
        // moves the looper clock 50 ms, so delayed messages run, then sleeps 10 ms. It returns
        // false on timeout, and some callers ignore that result.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap; ButterKnife ignores a second click until the next frame, which a person's taps are apart. */
    private static void press(Activity a, int id) {
        // ButterKnife's debouncer disables clicks until its re-enable runnable runs on the looper.
        // Setting its static flag back to true lets back-to-back presses register without idling.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        a.findViewById(id).performClick();
    }

    private static void tap(Activity a, int id) {
        press(a, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the message dialog on screen; returns its message. */
    private static String answer(boolean yes) {
        // Takes the latest dialog and fails if it is not showing. It returns the message so the
        // caller can check which question was asked.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String msg = ((TextView) d.findViewById(R.id.alert_msg)).getText().toString();
        d.findViewById(yes ? R.id.alert_pos : R.id.alert_neg).performClick();
        return msg;
    }

    /** Waits for the view to show the text (translations come after the transcript). */
    private static void shows(Activity a, int id, String expected) throws InterruptedException {
        // The wait's result is ignored; the assertEquals after it gives the failure message with
        // the text actually shown.
        until(() -> text(a, id).equals(expected), 10000);
        assertEquals(expected, text(a, id));
    }

    private static void transcribed(Activity a) throws InterruptedException {
        assertTrue(until(() -> text(a, R.id.result_log).equals(DONE), 30000));
    }

    @Test
    public void opensPlaysPausesSeeksAndClosesWhenFileMissing() throws Exception {
        // Players must keep playing here so that play, pause and seek act on a started player.
        playThrough = true;
        for (Class<? extends Activity> screen : Arrays.asList(PlayRecordActivity.class, PlayRecord2Activity.class)) {
            File file = wav(Constant.mLocalPath + "A/" + screen.getSimpleName() + ".wav", 3, 0.5, 1.5);
            players.clear();
            Activity a = open(screen, file, null).get();
            assertEquals(file.getName(), text(a, R.id.record_name));
            // 3000 ms from the media info is shown as 00:00:03.
            assertEquals("00:00:03", text(a, R.id.tv_time_total));
            MediaPlayer player = players.get(0);
            assertTrue(played.contains(shadowOf(player).getDataSource()));

            press(a, R.id.record_play);
            assertTrue(player.isPlaying());
            assertTrue(a.findViewById(R.id.record_pause).isShown());
            press(a, R.id.record_pause);
            assertEquals(State.PAUSED, shadowOf(player).getState());
            assertTrue(a.findViewById(R.id.record_play).isShown());

            SeekBar bar = a.findViewById(R.id.sb_program_play);
            // The screen's seek listener is taken from the SeekBar by reflection, and a touch
            // start and stop around setProgress stands in for a drag.
            SeekBar.OnSeekBarChangeListener seek = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
            bar.setProgress(2500);
            seek.onStartTrackingTouch(bar);
            seek.onStopTrackingTouch(bar);
            shadowOf(Looper.getMainLooper()).idle();
            // Seeking to 2500 ms moves the player there, and the play time shows whole seconds
            // only: 00:00:02.
            assertEquals(2500, player.getCurrentPosition());
            assertEquals("00:00:02", text(a, R.id.tv_time_play));

            // A bean pointing at a file that does not exist makes the screen finish at once.
            assertTrue(open(screen, new File(Constant.mLocalPath + "A/gone.wav"), null).get().isFinishing());
        }
    }

    @Test
    public void mp3IsConvertedTo16kMonoWavThenRecognisedAndSaved() throws Exception {
        File mp3 = new File(Constant.LOCAL_OTG_PATH + "/VOICE/A/voice.mp3");
        mp3.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("voice.mp3")) {
            Files.copy(in, mp3.toPath());
        }
        // Matches the 1.5 s voice.mp3 copied above, so playback and progress use its real length.
        durationMs = 1500;
        Activity a = open(PlayRecordActivity.class, mp3, null).get();
        transcribed(a);
        // the conversion: 22.05 kHz stereo MP3 (1.5 s, 0.5-1.0 s voiced) to a 16 kHz mono 16-bit WAV
        try (RandomAccessFile wav = new RandomAccessFile(Constant.mTmpPath + "recorder.wav", "r")) {
            byte[] head = new byte[44];
            wav.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // Offsets into the 44-byte header: 22 channels, 24 sample rate, 34 bits per sample, 40
            // data size. The data size must equal the file length minus 44.
            assertEquals(1, h.getShort(22));
            assertEquals(16000, h.getInt(24));
            assertEquals(16, h.getShort(34));
            assertEquals(wav.length() - 44, h.getInt(40));
            // Data bytes divided by 32000 bytes per second gives the length; 48000 bytes would be
            // exactly 1.5 s.
            assertEquals(1.5, h.getInt(40) / 32000.0, 0.1);
        }
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.progressBar) != null));
        String rec = text(a, R.id.rec_text);
        // One sentence spanning the voiced part, about 0.5 to 1.0 s, with two decimals in each
        // time.
        assertTrue(rec, rec.matches("第1句，0\\.5\\d秒至1\\.0\\d秒。"));
        shows(a, R.id.tran_text, "[en-US] " + rec);
        assertEquals(a.getString(R.string.to_save_txt), answer(true));
        // Saved file lines: the transcript, the marker line with the language pair, then the
        // translation.
        assertEquals(Arrays.asList(rec, "0=====译文=====1", "[en-US] " + rec),
                FileUtils.readTxtFile(Constant.mResultPath + "A/voice.txt"));
    }

    @Test
    public void mandarinSegmentsGoToTheServerAndMergeInOrder() throws Exception {
        // False selects the other recognition engine, which sends segments to the server.
        Constant.isBdRec = false;
        // 70 s with voice at 1–2, 61–62 and 63–64 s.
        File file = wav(Constant.mLocalPath + "long.wav", 70, 1, 2, 61, 62, 63, 64);
        // a screen left before: its YzsAsrThread.setStop() must not silence the next run
        String txt = Constant.mResultLocalPath + "old.txt";
        FileUtils.writeText(txt, "旧的");
        // A screen opened on an existing transcript and destroyed at once, before the real run.
        open(PlayRecord2Activity.class, file, txt).pause().stop().destroy();
        durationMs = 70000;
        Activity a = open(PlayRecord2Activity.class, file, null).get();
        transcribed(a);
        // The merged text holds two pieces in order. The second counts its times from its own
        // start: 61–62 and 63–64 s appear as 1–2 and 3–4 s.
        assertEquals("第1句，1.00秒至2.00秒。" + "第1句，1.00秒至2.00秒。第2句，3.00秒至4.00秒。", text(a, R.id.rec_text));
        shows(a, R.id.tran_text, "[en-US] " + text(a, R.id.rec_text));
    }

    @Test
    public void savedTranscriptRestoresTextsAndLanguagesAndFetchesAMissingTranslation() throws Exception {
        File file = wav(Constant.LOCAL_OTG_PATH + "/VOICE/B/saved.wav", 3, 0.5, 1.5);
        String txt = Constant.mResultPath + "B/saved.txt";
        // The numbers on each side of the marker are restored as the original and translation
        // languages; here the translation is empty, so it is fetched as ja-JP.
        FileUtils.writeText(txt, "原文\n\n1=====译文=====3\n\n");
        Activity a = open(PlayRecordActivity.class, file, txt).get();
        shows(a, R.id.tran_text, "[ja-JP] 原文");
        assertEquals("原文", text(a, R.id.rec_text));
        assertEquals("English", text(a, R.id.tv_original));
        assertEquals("日语", text(a, R.id.tv_translation));

        File local = wav(Constant.mLocalPath + "saved2.wav", 3, 0.5, 1.5);
        String txt2 = Constant.mResultLocalPath + "saved2.txt";
        // Two paragraphs on each side of the marker are restored as they are, and this file's pair
        // 3 and 2 is also written to the preferences.
        FileUtils.writeText(txt2, "第一段\n\n第二段\n\n3=====译文=====2\n\n一\n\n二");
        Activity b = open(PlayRecord2Activity.class, local, txt2).get();
        assertEquals("第一段\n\n第二段", text(b, R.id.rec_text));
        assertEquals("一\n\n二", text(b, R.id.tran_text));
        assertEquals("粤语", text(b, R.id.tv_original));
        assertEquals("粤语", text(b, R.id.tv_translation));
        assertEquals(3, SharedPreferencesUtils.getFromLan());
        assertEquals(2, SharedPreferencesUtils.getRecToLan());
    }

    @Test
    public void settingsTurnTranslationOnAndChangeItsLanguage() throws Exception {
        Activity a = open(PlayRecord2Activity.class, wav(Constant.mLocalPath + "set.wav", 3, 0.5, 1.5), null).get();
        transcribed(a);
        // Declines the save question shown after transcription; translation is off by default, so
        // its layout stays hidden.
        answer(false);
        String rec = text(a, R.id.rec_text);
        assertFalse(a.findViewById(R.id.tran_layout).isShown());

        tap(a, R.id.img_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.tran_check).performClick();
        settings.findViewById(R.id.tran_layout).performClick();
        // Tapping tran_layout opens a list sheet as the latest dialog; the item whose text is 日语
        // is clicked.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView && ((TextView) items.getChildAt(i)).getText().toString().equals("日语")) {
                items.getChildAt(i).performClick();
            }
        }
        // Confirming turns translation on, fetches it in ja-JP and stores both choices.
        settings.findViewById(R.id.tv_ok).performClick();
        shows(a, R.id.tran_text, "[ja-JP] " + rec);
        assertTrue(a.findViewById(R.id.tran_layout).isShown());
        assertEquals("日语", text(a, R.id.tv_translation));
        assertTrue(SharedPreferencesUtils.getRecTran());
        assertEquals(3, SharedPreferencesUtils.getRecToLan());
    }

    @Test
    public void againEditSaveAndShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity a = open(PlayRecordActivity.class, wav(Constant.LOCAL_OTG_PATH + "/VOICE/C/again.wav", 3, 0.5, 1.5), null).get();
        transcribed(a);
        answer(false);
        String rec = text(a, R.id.rec_text);

        // Transcribing again must be confirmed; it clears the text first, then gives the same
        // result and translation.
        tap(a, R.id.img_again);
        assertEquals(a.getString(R.string.is_retranslate_file), answer(true));
        assertEquals("", text(a, R.id.rec_text));
        transcribed(a);
        assertEquals(rec, text(a, R.id.rec_text));
        shows(a, R.id.tran_text, "[en-US] " + rec);
        answer(false);

        // Edit mode makes the text editable; saving writes the edited transcript with the earlier
        // translation kept.
        tap(a, R.id.img_edit);
        assertTrue(a.findViewById(R.id.rec_text).isFocusableInTouchMode());
        ((TextView) a.findViewById(R.id.rec_text)).setText("改过的原文");
        tap(a, R.id.img_save);
        String txt = Constant.mResultPath + "C/again.txt";
        assertEquals(Arrays.asList("改过的原文", "0=====译文=====1", "[en-US] " + rec), FileUtils.readTxtFile(txt));

        tap(a, R.id.img_share);
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND, with the file as a content
        // URI.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", send.getClipData().getItemAt(0).getUri().getScheme());
    }

    @Test
    public void editingAfterASaveAsksToSaveOnLeaving() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(PlayRecordActivity.class, PlayRecord2Activity.class)) {
            String dir = screen == PlayRecordActivity.class ? Constant.LOCAL_OTG_PATH + "/VOICE/E/" : Constant.mLocalPath;
            Activity a = open(screen, wav(dir + "edit.wav", 3, 0.5, 1.5), null).get();
            transcribed(a);
            // Saves once, then edits; leaving must ask again because the text changed after that
            // save.
            assertEquals(a.getString(R.string.to_save_txt), answer(true));

            tap(a, R.id.img_edit);
            ((TextView) a.findViewById(R.id.rec_text)).setText("改过的原文");
            tap(a, R.id.img_back);
            assertEquals(a.getString(R.string.is_save_tranfile), answer(true));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void leavingWhileALongRecordingIsCutStartsNothingAfterwards() throws Exception {
        // 310 s with voice at 1–2 and 301–302 s, long enough that the screen cuts the recording
        // before recognising it.
        durationMs = 310000;
        for (Class<? extends Activity> screen : Arrays.asList(PlayRecordActivity.class, PlayRecord2Activity.class)) {
            String dir = screen == PlayRecordActivity.class ? Constant.LOCAL_OTG_PATH + "/VOICE/F/" : Constant.mLocalPath;
            File file = wav(dir + "long.wav", 310, 1, 2, 301, 302);
            // Cleared so the wait below sees the flag set by this screen's cut.
            Constant.isLongAudio = false;
            ActivityController<? extends Activity> c = open(screen, file, null);
            // the cut has started and its poll is waiting
            assertTrue(until(() -> Constant.isLongAudio, 30000));
            c.pause().stop().destroy();
            // a poll left behind would start recognition on the closed screen
            until(() -> false, 3000);
        }
    }

    @Test
    public void translationIsSpokenByTtsAndByTheHorn() throws Exception {
        // Translation on, with a saved transcript whose translation is "hello there".
        SharedPreferencesUtils.saveRecTran(true);
        File file = wav(Constant.LOCAL_OTG_PATH + "/VOICE/D/speak.wav", 3, 0.5, 1.5);
        String txt = Constant.mResultPath + "D/speak.txt";
        FileUtils.writeText(txt, "你好\n\n0=====译文=====1\n\nhello there");
        Activity a = open(PlayRecordActivity.class, file, txt).get();
        // Cleared so only sources played from here on count.
        played.clear();

        tap(a, R.id.img_tts);
        String tts = new File(android.os.Environment.getExternalStorageDirectory(), "tts.mp3").getPath();
        assertTrue(until(() -> played.contains(DataSource.toDataSource(tts)), 5000));
        // The TTS file must hold more than a 44-byte WAV header's worth of bytes.
        assertTrue(new File(tts).length() > 44);

        tap(a, R.id.horn_tts);
        String horn = Constant.SD_PATH + "/VTR8062/audio/play.mp3";
        assertTrue(until(() -> played.contains(DataSource.toDataSource(horn)), 5000));
    }

    @Test
    public void leavingAsksToSaveStopsVoiceAndRemovesTheTempFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the recorder marked connected, closing the screen must broadcast STOP_VOICE.
        Constant.isConnected = true;
        ActivityController<? extends Activity> c = open(PlayRecordActivity.class,
                wav(Constant.LOCAL_OTG_PATH + "/VOICE/A/leave.wav", 3, 0.5, 1.5), null);
        Activity a = c.get();
        transcribed(a);
        shows(a, R.id.tran_text, "[en-US] " + text(a, R.id.rec_text));
        answer(false);
        assertTrue(new File(Constant.mTmpPath + "recorder.wav").exists());

        tap(a, R.id.img_back);
        assertEquals(a.getString(R.string.is_save_tranfile), answer(true));
        assertTrue(a.isFinishing());
        // The saved file has three lines: transcript, marker and translation.
        assertEquals(3, FileUtils.readTxtFile(Constant.mResultPath + "A/leave.txt").size());
        c.pause().stop().destroy();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.caltadex.recordvtr8062.STOP_VOICE".equals(i.getAction())));
        // Destroying the screen deletes the temporary folder that held recorder.wav.
        assertFalse(new File(Constant.mTmpPath).exists());

        // A silent 3 s file: FINISH_PLAY alone must close the screen.
        Activity b = open(PlayRecord2Activity.class, wav(Constant.mLocalPath + "leave2.wav", 3), null).get();
        app.sendBroadcast(new Intent("com.caltadex.recordvtr8062.FINISH_PLAY"));
        assertTrue(until(b::isFinishing, 5000));
    }
}
