/*
 * Drives the app's launcher activity, which must be MainActivity, through Robolectric. Each test
 * starts from reset static Constant flags, released Bluetooth and audio singletons, fresh storage
 * and a running VendorServer, and this instance is registered on EventBus so onReply can collect
 * the recorder's replies. launch() builds the activity from the manifest's launcher intent and
 * drains the main looper. Helpers then place a recorder and headset in range, send broadcasts, set
 * the call state and find dialogs, and each test checks MainActivity's reaction. tearDown
 * unregisters first, destroys any live activity and stops the server last.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.impl.Config;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.audio.AudioFileFunc;
import com.caltadex.recordvtr8062.tool.audio.AudioRecordFunc;
import com.caltadex.recordvtr8062.ui.fragment.FileFragment;
import com.caltadex.recordvtr8062.ui.fragment.RealTranFragment;
import com.caltadex.recordvtr8062.ui.fragment.RecordingFragment;
import com.tencent.bugly.beta.Beta;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.VendorServer;
import standin.Vtr8062Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as its host starts it (the manifest's launcher intent, MyApplication): the tabs, and
 * what it runs by itself on the phone's broadcasts, calls, headset, location and network.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private VendorServer server;
    private ActivityController<? extends Activity> controller;
    private MainActivity main;
    private BluetoothDevice recorder;
    private BluetoothHeadset headset;
    /**
     * Each Event.EventSendMsg text received, oldest first. EventBus's default delivery calls
     * onReply on the posting thread, which need not be the test thread, so a copy-on-write list
     * lets waitLive read it while adds happen.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();

    /**
     * Records every message; connect() waits until at least two have arrived, and a test reads
     * replies.get(1).
     */
    @Subscribe
    public void onReply(Event.EventSendMsg msg) {
        replies.add(msg.msg);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Constant's fields are static and live beyond a single test, so every flag goes back to a
        // known value; isBdRec starts true, and networkComingUpFetchesTheEngineChoice expects it
        // to turn false.
        Constant.isConnected = false;
        Constant.isSpeech = false;
        Constant.isRecord = false;
        Constant.isPause = false;
        Constant.isHfp = false;
        Constant.noAudio = false;
        Constant.isPhone = false;
        Constant.sppConn = false;
        Constant.isScan = false;
        Constant.isBdRec = true;
        Constant.BT_DEVICE_MAC = "";
        Constant.city = "";
        // Drops any Bluetooth link and audio recording left by an earlier test before the next
        // connectBt.
        BtSppConnect.getInstance().release();
        AudioRecordFunc.getInstance().close();
        TestHost.freshStorage();
        server = VendorServer.start();
        // Must stay paired with the unregister in tearDown; otherwise the finished test instance
        // would go on receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Null when the test never launched, or when it destroyed the activity itself and cleared
        // the field; this avoids a second destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private MainActivity launch() throws Exception {
        // The class is taken from the launcher intent, so the test starts whatever the manifest
        // declares. The cast below throws ClassCastException if that is not MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the permission request
        // and the start of the scan screen have already happened when it returns.
        controller = Robolectric.buildActivity(cls, launcher).setup();
        // Runs work posted to the main looper during start-up, such as fragment transactions,
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        main = (MainActivity) controller.get();
        return main;
    }

    /** The recorder in range, its headset (phone audio) linked, and a phone that can carry its voice. */
    private void recorderInRange(boolean recording) {
        recorder = TestHost.recorder();
        if (recording) {
            // With recording=true this frame is queued as the recorder's answer.
            // connectingRecorderOpensVoiceChannelAndAsksItsStatus then expects Constant.isRecord,
            // so the frame is the one the app reads as a recording in progress.
            Vtr8062Recorder.get().answer(new byte[]{(byte) 0xAE, 0x08, 0x01, 0x00, 0x00, 0x09, 0x00, (byte) 0xBF});
        }
        // The headset reports the recorder as connected and is handed out whenever the adapter is
        // asked for a HEADSET proxy. SCO off-call availability lets the app open the voice channel
        // with no call active.
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(recorder);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
    }

    /** Connects as the scan screen does; 3 s later the headset set-up asks the recorder's status again (a recording found running adds the 10 s heartbeat's). */
    private void connect() {
        BtSppConnect.getInstance().connectBt(recorder);
        // Fails the test if the link is not up with two replies within 10000 ms.
        assertTrue(TestHost.waitLive(() -> Constant.isConnected && replies.size() >= 2, 10000));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling after the send makes registered receivers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the newest shown dialog back to the oldest and returns the first one still
     * showing that contains viewId. It returns null when none qualifies; for example, after one
     * back press no dialog has alert_pos yet.
     */
    private static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int viewId) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * Returns the class of the single added, non-hidden fragment, or null if none is visible. It
     * fails at once if two are visible.
     */
    private Class<?> shownFragment() {
        Class<?> shown = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertNull("one tab at a time", shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    private void setCall(int state) {
        // Idling delivers the new state to phone-state listeners before the next step.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsRecordingTabAndOpensScanScreen() throws Exception {
        launch();
        assertTrue(app instanceof MyApplication);
        assertTrue(Constant.width > 0 && Constant.height > 0);
        assertTrue(Beta.canShowUpgradeActs.contains(MainActivity.class));
        assertEquals(RecordingFragment.class, shownFragment());
        assertEquals(app.getString(R.string.tv_not_connected), ((TextView) main.findViewById(R.id.device_status)).getText());
        assertTrue(new File(Constant.mLocalPath).isDirectory() && new File(Constant.mRawPath).isDirectory());
        // No grantAll() in this test, so start-up must request at least one permission.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // With Constant.isConnected false, start-up opens the scan screen.
        assertEquals(ScanBtActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsShowOneFragmentInItsColoursAndBackTwiceAsksToExit() throws Exception {
        TestHost.grantAll();
        launch();
        // Selected tab text is white and the others use no_selected_textColor; colours are
        // resolved from resources, not hard-coded.
        int white = ContextCompat.getColor(app, R.color.white);
        int grey = ContextCompat.getColor(app, R.color.no_selected_textColor);
        main.findViewById(R.id.main_tranFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RealTranFragment.class, shownFragment());
        assertEquals(white, ((TextView) main.findViewById(R.id.tranFile)).getCurrentTextColor());
        assertEquals(grey, ((TextView) main.findViewById(R.id.recording)).getCurrentTextColor());
        main.findViewById(R.id.main_recordFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FileFragment.class, shownFragment());
        assertEquals(grey, ((TextView) main.findViewById(R.id.tranFile)).getCurrentTextColor());
        main.findViewById(R.id.main_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingFragment.class, shownFragment());
        assertEquals(white, ((TextView) main.findViewById(R.id.recording)).getCurrentTextColor());

        // The same key event is sent twice. The first press only shows the exit toast and no
        // dialog; the second opens the confirm dialog, and finishing starts only on its positive
        // button.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.tv_exit_app), ShadowToast.getTextOfLatestToast());
        assertNull(dialogWith(R.id.alert_pos));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Dialog confirm = dialogWith(R.id.alert_pos);
        assertEquals(app.getString(R.string.dialog_exit_info), text(confirm, R.id.alert_msg));
        assertFalse(main.isFinishing());
        confirm.findViewById(R.id.alert_pos).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void connectingRecorderOpensVoiceChannelAndAsksItsStatus() throws Exception {
        TestHost.grantAll();
        recorderInRange(true);
        launch();
        connect();
        assertTrue(Constant.isRecord && Constant.isHfp && headset.isAudioConnected(recorder));
        // the second status reply answers the frame sent after the headset set-up
        assertTrue(replies.get(1).startsWith("EF 20 04 01"));
        // closing the app lets go of the headset proxy
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void voiceChannelFollowsStopAndStartVoiceAndDroppedAudioAsksForBluetoothSettings() throws Exception {
        TestHost.grantAll();
        recorderInRange(true);
        launch();
        connect();
        // STOP_VOICE and START_VOICE take the voice channel down and bring it back up, reflected
        // in both Constant.isHfp and the headset's audio state.
        broadcast(new Intent("com.caltadex.recordvtr8062.STOP_VOICE"));
        assertFalse(Constant.isHfp || headset.isAudioConnected(recorder));
        broadcast(new Intent("com.caltadex.recordvtr8062.START_VOICE"));
        assertTrue(Constant.isHfp && headset.isAudioConnected(recorder));

        // the phone's audio link to the recorder is being dropped while it records
        shadowOf(headset).addDevice(recorder, BluetoothProfile.STATE_DISCONNECTING);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTING);
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, recorder));
        assertTrue(Constant.noAudio);
        // The drop also leaves the recorder in its IDLE state.
        assertEquals(Vtr8062Recorder.IDLE, Vtr8062Recorder.get().getState());
        Dialog ask = dialogWith(R.id.alert_pos);
        assertEquals(app.getString(R.string.to_open_a2dp), text(ask, R.id.alert_msg));
        ask.findViewById(R.id.alert_pos).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());

        // back from the settings with phone audio on again
        shadowOf(headset).addConnectedDevice(recorder);
        // Delivers RESULT_OK for the exact intent started above, so onActivityResult sees the
        // matching request; with the recorder connected again, noAudio clears.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertFalse(Constant.noAudio);
    }

    @Test
    public void offHookCallPausesRunningTranscriptionAndIdleResumesIt() throws Exception {
        TestHost.grantAll();
        recorderInRange(true);
        launch();
        connect();
        // Switches to the transcription tab and starts transcription with tran_img;
        // Constant.isSpeech confirms it is running before the call arrives.
        main.findViewById(R.id.main_tranFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tran_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView log = main.findViewById(R.id.tv_log);
        assertTrue(Constant.isSpeech);

        setCall(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Constant.isPhone);
        assertEquals(app.getString(R.string.phone_pause), log.getText().toString());
        setCall(TelephonyManager.CALL_STATE_IDLE);
        // The clock is moved 1000 ms so that a resume posted with a delay after IDLE has run
        // before isPhone and the log text are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(Constant.isPhone);
        assertEquals(app.getString(R.string.recognition), log.getText().toString());
    }

    @Test
    public void callDuringPhoneRecordingPausesItOnlyAfterOffHook() throws Exception {
        TestHost.grantAll();
        recorderInRange(false);
        launch();
        connect();
        main.findViewById(R.id.img_record_start).performClick();
        // AudioFileFunc.isStatus is 1 while recording on the phone and 2 once paused, as the
        // assertions below show.
        assertTrue(TestHost.waitLive(() -> AudioFileFunc.isStatus == 1, 8000));

        // a ring not answered: idle without off-hook changes nothing
        setCall(TelephonyManager.CALL_STATE_RINGING);
        setCall(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, AudioFileFunc.isStatus);

        setCall(TelephonyManager.CALL_STATE_OFFHOOK);
        // OFFHOOK pauses it at once and shows the phone_app_stop toast; a later IDLE plus 1000 ms
        // brings status back to 1.
        assertEquals(2, AudioFileFunc.isStatus);
        assertEquals(app.getString(R.string.phone_app_stop), ShadowToast.getTextOfLatestToast());
        setCall(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, AudioFileFunc.isStatus);
    }

    @Test
    public void linkBroadcastsDropTheRecorderAndReopenTheScanWhenItComesBack() throws Exception {
        TestHost.grantAll();
        recorderInRange(false);
        launch();
        // Forgets the scan screen opened by launch(), so later getNextStartedActivity calls see
        // only starts caused by the broadcasts.
        shadowOf(app).clearNextStartedActivities();
        connect();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // An ACL drop from another device must leave the recorder's link alone.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        assertTrue(Constant.isConnected);

        // Dropping the recorder's own link clears isConnected within 3000 ms, shows
        // device_dis_conn and sets the connector to null.
        BtSppConnect.getInstance().getmBluzConnector().disconnect(recorder);
        assertTrue(TestHost.waitLive(() -> !Constant.isConnected, 3000));
        assertEquals(app.getString(R.string.device_dis_conn), ((TextView) main.findViewById(R.id.device_status)).getText());
        assertNull(BtSppConnect.getInstance().getmBluzConnector());

        // Bluetooth back on with only a device whose name is not known yet paired: nothing opens
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // The bonded set holds one unnamed device, so turning Bluetooth on again must start no
        // activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(unnamed)));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Bluetooth back on with the recorder paired: the scan screen opens to reconnect
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(recorder)));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(ScanBtActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the saved recorder links up by itself: the same
        SharedPreferencesUtils.setSppMac(recorder.getAddress());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, recorder));
        assertTrue(Constant.sppConn);
        assertEquals(ScanBtActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationIsReportedToTheServer() throws Exception {
        TestHost.grantAll();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A fresh GPS fix with a current time is served as the last known location; the saved
        // device name goes into the report.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(104.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SharedPreferencesUtils.setDeviceName(Vtr8062Recorder.NAME);
        launch();
        assertTrue(TestHost.waitFor(() -> !server.getReports().isEmpty(), 5000));
        // The exact report body: appName, deviceName and platform, then longitude before latitude,
        // with numbers as Java prints the doubles (104.25, 30.5).
        assertEquals("appName=" + app.getString(R.string.app_name) + "&deviceName=VTR8062&platform=android"
                + "&longitude=104.25&latitude=30.5", server.getReports().get(0));
    }

    @Test
    public void networkComingUpFetchesTheEngineChoice() throws Exception {
        TestHost.grantAll();
        launch();
        // The engine choice is set after launch, so only the connectivity broadcast can make the
        // app fetch it. "1" turns isBdRec false and sets Config.appKey from the reply.
        server.setEngine("1");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestHost.waitFor(() -> !Constant.isBdRec, 5000));
        assertEquals("standin-appkey", Config.appKey);
        // anything but "1" is the other engine
        server.setEngine("2");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestHost.waitFor(() -> Constant.isBdRec, 5000));
    }

    @Test
    public void savingDialogShowsUntilTheWriteEndsOrEightSeconds() throws Exception {
        TestHost.grantAll();
        launch();
        // WRITE_FILE_START shows the waiting dialog and WRITE_FILE_END hides it. Started again,
        // the same dialog object shows once more.
        broadcast(new Intent(AudioRecordFunc.WRITE_FILE_START));
        Dialog saving = dialogWith(R.id.tv_dialog_wait);
        assertTrue(text(saving, R.id.tv_dialog_wait).startsWith(app.getString(R.string.save_audio_file)));
        broadcast(new Intent(AudioRecordFunc.WRITE_FILE_END));
        assertFalse(saving.isShowing());
        broadcast(new Intent(AudioRecordFunc.WRITE_FILE_START));
        assertTrue(saving.isShowing());
        // 7900 ms then 100 ms puts the clock exactly 8000 ms after the start: still showing one
        // step before, gone at 8000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertTrue(saving.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(saving.isShowing());
    }

    @Test
    public void resumeSeesOtgStorageAndLocationOffAsksForSettings() throws Exception {
        TestHost.grantAll();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, resume asks to open location settings; the
        // request code used is 0.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        assertFalse(Constant.isOTGConnected);
        Dialog ask = dialogWith(R.id.alert_pos);
        assertEquals(app.getString(R.string.open_location_info), text(ask, R.id.alert_msg));
        ask.findViewById(R.id.alert_pos).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(0, settings.requestCode);

        // Builds one mass-storage USB device with a single interface and hands it to the
        // UsbManager shadow as granted.
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 50);
        config.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)});
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, true);
        // Pause then resume runs the resume-time USB check again, which now finds the storage
        // device.
        controller.pause().resume();
        assertTrue(Constant.isOTGConnected);
    }
}
