package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.audio.AudioRecordFunc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import standin.Vtr8062Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app on a phone with the recorder in range; closeAll() closes the screens a test opened (and their subscriptions). */
public final class RecorderApp {
    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    private RecorderApp() {
    }

    /** Permissions, storage, Bluetooth on with the recorder idle in range; nothing of an earlier test left linked. */
    public static void host() throws Exception {
        Constant.isConnected = false;
        Constant.isSetting = false;
        Constant.isPhone = false;
        AudioRecordFunc.getInstance().close();
        // frames come due with the clock: the endless recording ring would otherwise run the clock ahead
        ShadowChoreographer.setPaused(true);
        TestHost.grantAll();
        TestHost.freshStorage();
        TestHost.recorder();
        BtSppConnect.getInstance().release();
        Vtr8062Recorder.get().dropLink();
    }

    /** Launches MainActivity as the launcher does; the ScanBtActivity2 it opens is returned. */
    public static ActivityController<ScanBtActivity2> launch() {
        Application app = RuntimeEnvironment.getApplication();
        open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<ScanBtActivity2> scan = next(ScanBtActivity2.class);
        TestHost.waitLive(() -> false, 50);
        return scan;
    }

    /**
     * Launches the app with the recorder already linked as the phone's headset: ScanBtActivity2 reuses the
     * link and closes, and MainActivity opens the recorder's phone audio 3 s later.
     */
    public static MainActivity linked() {
        TestHost.headset(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Vtr8062Recorder.ADDRESS));
        ActivityController<ScanBtActivity2> scan = launch();
        assertTrue(TestHost.waitLive(() -> scan.get().isFinishing(), 3000));
        scan.pause().stop().destroy();
        TestHost.waitLive(() -> false, 3600);
        return main();
    }

    public static MainActivity main() {
        return (MainActivity) OPEN.get(0).get();
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(c);
        return c;
    }

    /** Opens the screen the app started last, as the system would. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** A tap; ButterKnife takes the next tap only after the main loop has run once. */
    public static void tap(View view) {
        view.performClick();
        TestHost.waitLive(() -> false, 30);
    }

    public static void closeAll() {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = OPEN.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        OPEN.clear();
        Vtr8062Recorder.get().dropLink();
    }
}
