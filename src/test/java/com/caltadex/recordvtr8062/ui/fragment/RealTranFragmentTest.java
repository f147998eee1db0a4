/*
 * Drives live transcription on the translation tab of MainActivity, with a Bluetooth recorder
 * linked through BtSppConnect, scripted microphone speech and VendorServer answering translation
 * requests. setUp resets the static Constant flags and AudioFileFunc.isStatus, then builds the
 * activity and opens the tab. A test connects, taps tran_img to start, waits for recognised and
 * translated text, and taps again to stop, which writes a WAV and a transcript file.
 * TestHost.waitLive polls for a condition within a given time, and the tests use it both to wait
 * for states and as a plain delay. tearDown ends the activity and stops the server after every
 * test.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.audio.AudioFileFunc;
import com.caltadex.recordvtr8062.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlainRecognizer;
import standin.VendorServer;
import standin.Vtr8062Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live transcription on the real tab inside MainActivity, with the recorder stand-in linked, a speaker at the
 * microphone (silence, 0.5 s to 1.5 s voiced, silence) and the vendor's server stand-in translating.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTranFragmentTest {
    /**
     * The sentence the recogniser is expected to give for speech from 0.5 s to 1.5 s, with the
     * times written into it.
     */
    private static final String SENTENCE = "第1句，0.50秒至1.50秒。";

    private VendorServer server;
    private BluetoothDevice recorder;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText edResult;
    private EditText tranResult;
    private TextView tvLog;

    @Before
    public void setUp() throws Exception {
        // These flags are static and shared with the app, so every test starts from idle, unlinked
        // and not recording.
        Constant.isConnected = false;
        Constant.isSpeech = false;
        Constant.isPhone = false;
        Constant.noAudio = false;
        Constant.isRecord = false;
        Constant.isPause = false;
        AudioFileFunc.isStatus = 0;
        TestHost.grantAll();
        TestHost.freshStorage();
        // Voiced from 500 ms for 1000 ms, giving the 0.50 to 1.50 s sentence above.
        TestHost.micSpeech(500, 1000);
        server = VendorServer.start();
        recorder = TestHost.recorder();
        TestHost.headset(recorder);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tap(R.id.main_tranFile);
        edResult = activity.findViewById(R.id.ed_result);
        tranResult = activity.findViewById(R.id.tran_result);
        tvLog = activity.findViewById(R.id.tv_log);
    }

    @After
    public void tearDown() {
        // Ends the activity before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    private void connect() {
        BtSppConnect.getInstance().connectBt(recorder);
        // Linking happens off the test thread, so the flag is polled for up to 5 s.
        assertTrue(TestHost.waitLive(() -> Constant.isConnected, 5000));
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // The condition is already true, so this is a pass through TestHost.waitFor, not a wait
        // for some state.
        TestHost.waitFor(() -> true, 0);
    }

    /** Starts from tran_img and waits for the first sentence and its translation. */
    private void startAndHearSentence() {
        tap(R.id.tran_img);
        assertTrue(TestHost.waitLive(() -> Constant.isSpeech, 5000));
        // The translation comes after the recognised sentence, so a non-empty tranResult means
        // both have arrived.
        assertTrue(TestHost.waitLive(() -> tranResult.getText().length() > 0, 8000));
        assertEquals(SENTENCE, edResult.getText().toString());
        assertEquals("[en-US] " + SENTENCE, tranResult.getText().toString());
    }

    /** Stops from tran_img (after the 2 s guard) and waits for the WAV. */
    private void stop() {
        // A condition that never holds turns this into a 2.1 s wait, so the stop tap comes after
        // the 2 s guard and is not refused.
        TestHost.waitLive(() -> false, 2100);
        tap(R.id.tran_img);
        // Stopping finishes only when speech is off and the WAV has been written.
        assertTrue(TestHost.waitLive(() -> !Constant.isSpeech && wav().exists(), 5000));
    }

    private static File txt() {
        // The transcript and the WAV share the base name AudioFileFunc.AUIO_NAME, and differ in
        // folder and extension.
        return new File(Constant.mResultLocalPath + AudioFileFunc.AUIO_NAME + ".txt");
    }

    private static File wav() {
        return new File(Constant.mLocalPath + AudioFileFunc.AUIO_NAME + ".wav");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
        TestHost.waitFor(() -> true, 0);
    }

    private static View find(View v, String text) {
        // Depth-first in child order, so it returns the first view whose text matches exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void transcribesTranslatesAndSavesTextAndWav() throws Exception {
        connect();
        List<String> shown = new ArrayList<>();
        edResult.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        startAndHearSentence();
        // the partial sentence showed while the speaker was still talking
        assertTrue(shown.toString(), shown.contains("第1句，0.50秒至1.00秒"));
        stop();
        // The saved file is the original, the 0=====译文=====1 separator and then the translation.
        assertEquals(SENTENCE + "\n\n0=====译文=====1\n\n[en-US] " + SENTENCE, FileUtils.readTxtContent(txt().getPath()));
        // the WAV holds the microphone audio the recogniser handed on
        byte[] pcm = PlainRecognizer.pcmOfWav(Files.readAllBytes(wav().toPath()));
        // Recognising the saved audio again gives the same single sentence, so the WAV holds the
        // speech.
        assertEquals(Arrays.asList(SENTENCE), PlainRecognizer.recognize(pcm, 16000, "cmn-Hans-CN"));
    }

    @Test
    public void startIsRefusedUntilEverythingIsReady() {
        // Each refusal below is checked with one condition failing, and that condition is restored
        // before the next check.
        tap(R.id.tran_img);
        assertEquals(str(R.string.tv_not_connected), toast());
        connect();

        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tap(R.id.tran_img);
        assertEquals(str(R.string.wait_phone), toast());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(R.id.tran_img);
        assertEquals(str(R.string.no_network), toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // a storage without free space (procfs reports none)
        String sd = Constant.SD_PATH;
        // A path under procfs has no free space, so the storage check refuses.
        Constant.SD_PATH = "/proc/VTR8062";
        tap(R.id.tran_img);
        assertEquals(str(R.string.sd_card_full), toast());
        Constant.SD_PATH = sd;

        tap(R.id.tran_img);
        // A second tap during start-up is refused with click_wait, and the first start still goes
        // through.
        tap(R.id.tran_img);
        assertEquals(str(R.string.click_wait), toast());
        assertTrue(TestHost.waitLive(() -> Constant.isSpeech, 5000));
        assertEquals(Vtr8062Recorder.RECORDING, Vtr8062Recorder.get().getState());
    }

    @Test
    public void newTargetWhileIdleRetranslatesTheWholeTextAndIsKept() {
        // Two voiced spans: 0.5 to 1.5 s and 2.5 to 3.5 s, so two sentences are expected.
        TestHost.micSpeech(500, 1000, 2500, 1000);
        String both = SENTENCE + "第2句，2.50秒至3.50秒。";
        connect();
        tap(R.id.tran_img);
        // Each sentence gets its own prefixed translation, joined without a separator.
        assertTrue(TestHost.waitLive(() -> tranResult.getText().toString().equals("[en-US] " + SENTENCE + "[en-US] 第2句，2.50秒至3.50秒。"), 10000));
        assertEquals(both, edResult.getText().toString());
        stop();
        tap(R.id.tran_setting);
        Dialog tranDialog = ShadowDialog.getLatestDialog();
        assertTrue(tranDialog.isShowing());
        tranDialog.findViewById(R.id.rec_layout).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English");
        tranDialog.findViewById(R.id.tran_layout).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "日语");
        // After OK the whole source text is translated again into the new target, with the ja-JP
        // prefix once.
        tranDialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(TestHost.waitLive(() -> tranResult.getText().toString().startsWith("[ja-JP]"), 5000));
        assertEquals("[ja-JP] " + both, tranResult.getText().toString());
        assertEquals("English", ((TextView) activity.findViewById(R.id.tv_from)).getText().toString());
        assertEquals("日语", ((TextView) activity.findViewById(R.id.tv_to)).getText().toString());
        assertEquals(1, SharedPreferencesUtils.getFromLan());
        // The chosen languages are kept in the shared preferences as these indexes.
        assertEquals(3, SharedPreferencesUtils.getToLan());
    }

    @Test
    public void savesSharesAndEditsTheText() throws Exception {
        connect();
        startAndHearSentence();
        // Editing is refused while recognition runs.
        tap(R.id.tv_edit);
        assertEquals(str(R.string.recognition), toast());
        stop();

        tap(R.id.tv_edit);
        // After stopping, edit makes both fields editable by touch.
        assertTrue(edResult.isFocusableInTouchMode() && tranResult.isFocusableInTouchMode());
        edResult.setText("改过的原文");
        tranResult.setText("edited");
        tap(R.id.tv_save);
        assertEquals(str(R.string.save_success), toast());
        // Saving writes the edited texts in the same layout as the automatic save.
        assertEquals("改过的原文\n\n0=====译文=====1\n\nedited", FileUtils.readTxtContent(txt().getPath()));

        tap(R.id.tv_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.caltadex.recordvtr8062.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(txt().getName()));
    }

    @Test
    public void callPausesAndMandarinResumesThroughUnisound() {
        connect();
        startAndHearSentence();
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        TestHost.waitLive(() -> true, 0);
        assertEquals(str(R.string.phone_pause), tvLog.getText().toString());
        // The call pauses the run with a log line, but it does not end it.
        assertTrue(Constant.isSpeech);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // one second after the call the Unisound recogniser hears the speaker again
        assertTrue(TestHost.waitLive(() -> tranResult.getText().toString().length() > ("[en-US] " + SENTENCE).length(), 8000));
        assertEquals(str(R.string.recognition), tvLog.getText().toString());
        // After the call the sentence is heard again, and its translation is appended to the
        // earlier one.
        assertEquals("[en-US] " + SENTENCE + "[en-US] " + SENTENCE, tranResult.getText().toString());
        // what was said before the call stays in the transcript
        assertEquals(SENTENCE + SENTENCE, edResult.getText().toString());
    }

    @Test
    public void disconnectStopsAndSavesWithTheReasonAndReconnectReadiesTheTab() {
        connect();
        startAndHearSentence();
        // Losing the link mid-run stops it, saves the WAV and the transcript, and shows
        // device_disconn_2 as the reason.
        Vtr8062Recorder.get().dropLink();
        assertTrue(TestHost.waitLive(() -> !Constant.isConnected && wav().exists(), 5000));
        assertFalse(Constant.isSpeech);
        assertEquals(str(R.string.device_disconn_2), tvLog.getText().toString());
        assertTrue(FileUtils.readTxtContent(txt().getPath()).startsWith(SENTENCE));

        // This broadcast readies the tab for a new link. After reconnecting, the log is hidden,
        // the text is cleared and the start hint shows.
        activity.sendBroadcast(new Intent("init_spp_devices"));
        TestHost.waitFor(() -> true, 0);
        connect();
        assertEquals(View.GONE, tvLog.getVisibility());
        assertEquals("", edResult.getText().toString());
        assertEquals(str(R.string.open_tran_hint), edResult.getHint().toString());
    }

    @Test
    public void recogniserErrorsStopTheRun() {
        connect();
        // the network drops between the tap and the recorder's answer: error 2100
        tap(R.id.tran_img);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is cut right after the tap, before the recorder answers.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(TestHost.waitLive(() -> str(R.string.no_network).equals(tvLog.getText().toString()), 6000));
        assertFalse(Constant.isSpeech);
        assertEquals(str(R.string.no_network), toast());

        // no microphone permission: error 9001 is retried three times, the fourth stops the run
        shadowOf(cm).setActiveNetworkInfo(network);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Waits out the 2 s guard after the failed run before starting again.
        TestHost.waitLive(() -> false, 2100);
        tap(R.id.tran_img);
        assertTrue(TestHost.waitLive(() -> str(R.string.identify_error).equals(tvLog.getText().toString()), 6000));
        assertFalse(Constant.isSpeech);
        // The toast joins the message with the error number.
        assertEquals(str(R.string.identify_error) + 9001, toast());
    }
}
