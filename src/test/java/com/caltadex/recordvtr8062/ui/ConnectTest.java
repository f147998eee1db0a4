/*
 * Drives the two Bluetooth scan screens through RecorderApp and TestHost against shadow devices.
 * The tests check which found devices are listed, how a tapped entry gets linked and what is saved
 * afterwards. They also check how a failed link and declined Bluetooth are handled. Discovery
 * events arrive as broadcasts, each followed by a short real-time wait so the screens' receivers
 * run. GATT connection results are injected through the shadow device. Each test starts from
 * RecorderApp.host() and closes its activities in tearDown.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.service.BtService;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.UUID;

import standin.Vtr8062Recorder;

import static com.caltadex.recordvtr8062.ui.RecorderApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: finding and linking the recorder from ScanBtActivity2, and from the older ScanBtActivity through BtService. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Fetched in setUp, after RecorderApp.host() has prepared the host.
     */
    private BluetoothDevice recorder;

    @Before
    public void setUp() throws Exception {
        RecorderApp.host();
        recorder = adapter.getRemoteDevice(Vtr8062Recorder.ADDRESS);
    }

    @After
    public void tearDown() {
        RecorderApp.closeAll();
    }

    /**
     * Announces one device as discovered, then runs the main looper for 30 ms of real time so the
     * screen's receiver handles the broadcast. The condition is always false, so the wait always
     * takes the full 30 ms.
     */
    private void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestHost.waitLive(() -> false, 30);
    }

    private BluetoothDevice named(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void tapOnFoundRecorderLinksItAndClosesTheScreen() {
        ScanBtActivity2 scan = RecorderApp.launch().get();
        assertTrue(adapter.isDiscovering());
        found(named("F4:00:00:00:00:01", "Headphones"));
        found(named("A4:4E:FD:80:62:02", "VTR8062"));
        found(recorder);
        // Only the recorder is listed out of the three devices. The headphones are left out, and
        // so is the device with the right name but another address.
        assertEquals(1, scan.btListView.getCount());

        shadowOf(scan.btListView).performItemClick(0);
        // Linking happens asynchronously, so the test waits up to 3 s for the screen to finish
        // instead of checking right after the click.
        assertTrue(TestHost.waitLive(scan::isFinishing, 3000));
        assertTrue(Constant.isConnected);
        assertEquals(Vtr8062Recorder.ADDRESS, Constant.BT_DEVICE_MAC);
        // Once the scan screen has closed, the main screen's status text shows the connected
        // string.
        TextView status = RecorderApp.main().findViewById(R.id.device_status);
        assertEquals(app.getString(R.string.device_conn), status.getText().toString());
    }

    @Test
    public void offersBluetoothThenSaysNoDeviceThenLinksTheSavedRecorderWhenFound() {
        // Bluetooth starts off and a saved classic address exists, so the screen must first offer
        // to turn Bluetooth on.
        shadowOf(adapter).setEnabled(false);
        SharedPreferencesUtils.setSppMac(Vtr8062Recorder.ADDRESS);
        ScanBtActivity2 scan = RecorderApp.launch().get();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_open_bt), ((TextView) offer.findViewById(R.id.tv_msg)).getText().toString());
        tap(offer.findViewById(R.id.tv_ok));
        assertTrue(adapter.isEnabled());
        // STATE_ON is announced by broadcast, and discovery is checked only after the screen's
        // receiver has run.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestHost.waitLive(() -> false, 30);
        assertTrue(adapter.isDiscovering());

        // an empty search is repeated three times before "no device"; the saved recorder can be reconnected
        for (int i = 0; i < 4; i++) {
            // Each finish is followed by a 30 ms wait, so the screen can restart discovery before
            // the next finish arrives.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            TestHost.waitLive(() -> false, 30);
        }
        assertEquals(app.getString(R.string.no_device), scan.deviceStatus.getText().toString());
        assertEquals(View.VISIBLE, scan.btnConn.getVisibility());

        tap(scan.btnSearch);
        // Finding the saved recorder after a new search links it without any tap on the list.
        found(recorder);
        assertTrue(TestHost.waitLive(scan::isFinishing, 3000));
        assertTrue(Constant.isConnected);
    }

    @Test
    public void bleEntryThatFailsToLinkOffersTheButtonsAgainAndARetryClosesTheOldLink() {
        ScanBtActivity2 scan = RecorderApp.launch().get();
        // This entry is linked over GATT, so its connection result is injected on the shadow
        // device.
        BluetoothDevice ble = named("F4:4E:FD:80:62:03", "VTR8062_BLE");
        found(ble);
        shadowOf(scan.btListView).performItemClick(0);
        BluetoothGatt first = shadowOf(ble).getBluetoothGatts().get(0);
        // A disconnect with a non-success status (133) makes the screen show the link error and
        // bring back its buttons.
        shadowOf(ble).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(app.getString(R.string.device_conn_error), scan.deviceStatus.getText().toString());
        assertEquals(View.VISIBLE, scan.btnLayout.getVisibility());

        tap(scan.btnSearch);
        found(ble);
        shadowOf(scan.btListView).performItemClick(0);
        // The retry opens a second GATT client and closes the first, so only one link stays open.
        assertEquals(2, shadowOf(ble).getBluetoothGatts().size());
        assertTrue(shadowOf(first).isClosed());
    }

    /** The user skips the newer screen; the older one is started by explicit intent, Bluetooth on or off. */
    private ActivityController<ScanBtActivity> olderScreen(boolean bluetooth) throws Exception {
        // BtService keeps one instance (and its adapter) for the JVM: start from none, as a new process does
        Field instance = BtService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityController<ScanBtActivity2> scan2 = RecorderApp.launch();
        // The newer screen goes through its full teardown before the older one is opened, so only
        // one scan screen is alive.
        tap(scan2.get().next);
        scan2.pause().stop().destroy();
        // The Bluetooth state is set after the newer screen is gone and before the older screen
        // reads it while starting.
        shadowOf(adapter).setEnabled(bluetooth);
        return RecorderApp.open(ScanBtActivity.class, new Intent(app, ScanBtActivity.class));
    }

    @Test
    public void olderScreenFindsTheRecorderOverBleAndLinksOverSpp() throws Exception {
        ScanBtActivity scan = olderScreen(true).get();
        // the recorder's BLE face: same address but "CB" for "F4"
        BluetoothDevice ble = named("CB" + Vtr8062Recorder.ADDRESS.substring(2), "VTR8062_BLE");
        // The older screen scans with the legacy LE scan call, so the result goes straight to its
        // single registered callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ble, -50, new byte[0]);
        TestHost.waitLive(() -> false, 30);
        shadowOf(scan.btListView).performItemClick(0);

        BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
        // Once services are discovered, the screen is expected to find a notify characteristic
        // under service 6666 and a write characteristic under 7777.
        shadowOf(gatt).addDiscoverableService(service("6666", "8888", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        shadowOf(gatt).addDiscoverableService(service("7777", "8877", BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // After the connection, the latest frame written over GATT must be this command.
        assertArrayEquals(Tool.HexCommandtoByte("AE 08 10 00 00 18 00 BF"), shadowOf(gatt).getLatestWrittenBytes());

        // The classic link to the recorder follows the BLE exchange. The screen closes once that
        // link is up, and both addresses are saved.
        assertTrue(TestHost.waitLive(scan::isFinishing, 4000));
        assertTrue(Constant.isConnected);
        assertEquals(Vtr8062Recorder.ADDRESS, SharedPreferencesUtils.getSppMac());
        assertEquals(ble.getAddress(), SharedPreferencesUtils.getBleMac());
    }

    @Test
    public void olderScreenRetriesOnAFreshBleLinkWhenTheClassicLinkFails() throws Exception {
        ScanBtActivity scan = olderScreen(true).get();
        // another recorder's BLE face answers, its classic face (F4) is out of range
        BluetoothDevice ble = named("CB:4E:FD:80:62:09", "VTR8062_BLE");
        named("F4:4E:FD:80:62:09", "VTR8062");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ble, -50, new byte[0]);
        TestHost.waitLive(() -> false, 30);
        shadowOf(scan.btListView).performItemClick(0);
        BluetoothGatt first = shadowOf(ble).getBluetoothGatts().get(0);
        shadowOf(first).addDiscoverableService(service("6666", "8888", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        shadowOf(first).addDiscoverableService(service("7777", "8877", BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The classic failure shows up as the buttons becoming visible again, and the test waits
        // for that instead of using a fixed delay.
        assertTrue(TestHost.waitLive(() -> scan.btnLayout.getVisibility() == View.VISIBLE, 4000));

        // Connect opens a fresh GATT client and closes the one used by the failed attempt.
        tap(scan.btnConn);
        assertEquals(2, shadowOf(ble).getBluetoothGatts().size());
        assertTrue(shadowOf(first).isClosed());
        BluetoothGatt second = shadowOf(ble).getBluetoothGatts().get(1);
        BluetoothGattService write = service("7777", "8877", BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadowOf(second).addDiscoverableService(service("6666", "8888", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        shadowOf(second).addDiscoverableService(write);
        // The callback is called directly on the second client, so the write is checked through
        // the characteristic's stored value.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(Tool.HexCommandtoByte("AE 08 10 00 00 18 00 BF"), write.getCharacteristic(uuid("8877")).getValue());
    }

    @Test
    public void olderScreenDeclinedBluetoothAsksAgainOnlyFromTheSearchButton() throws Exception {
        ActivityController<ScanBtActivity> controller = olderScreen(false);
        ScanBtActivity scan = controller.get();
        // With Bluetooth off, the older screen asks the system to enable it through a request that
        // returns a result.
        ShadowActivity.IntentForResult ask = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The started list is cleared so the next check sees only requests made after the refusal.
        shadowOf(app).clearNextStartedActivities();
        // The result is delivered between pause and resume, as when the system dialog closes over
        // the screen.
        controller.pause();
        shadowOf(scan).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // After a refusal, resuming does not ask again; only the search button repeats the
        // request.
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, scan.btnLayout.getVisibility());
        tap(scan.btnSearch);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Builds a primary service with one characteristic that carries the 2902 Client Characteristic
     * Configuration descriptor, which the Bluetooth standard uses to switch notifications on.
     */
    private static BluetoothGattService service(String service, String characteristic, int properties) {
        BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        s.addCharacteristic(c);
        return s;
    }

    /**
     * Expands a 16-bit id into a full UUID based on the Bluetooth base UUID.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
