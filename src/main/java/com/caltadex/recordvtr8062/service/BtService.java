/*
 * Runs the app's Bluetooth side as an Android service. It handles a timed BLE scan for devices
 * whose name contains VTR8062_BLE, a GATT link that enables notifications and writes commands,
 * bonding that hands bonded devices to BtSpp, and a receiver for bond, ACL, adapter and SCO
 * broadcasts. Outcomes leave as EventBus posts: Event.EventConnectBt carries a numeric index and
 * sometimes a DeviceEntry, and Event.EventSendMsg carries received bytes as hex text. mHandler is
 * the shared channel: scan results post codes to it, and onCreate also hands it to the SPP
 * helpers. The expected order is onCreate, then scanning, connectBt, service discovery and finally
 * sendBtMsg.
 */
package com.caltadex.recordvtr8062.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.bean.DeviceEntry;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.bt.BtSpp;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.SampleGattAttributes;
import com.caltadex.recordvtr8062.tool.Tool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BtService extends Service {
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    public static final UUID UUID_ISSC_RX = UUID.fromString(SampleGattAttributes.ISSC_CHAR_RX_UUID);
    public static final UUID UUID_ISSC_RX_128B = UUID.fromString(SampleGattAttributes.ISSC_CHAR_RX_UUID_128B);
    public static final UUID UUID_BES_RX_128B = UUID.fromString(SampleGattAttributes.BES_CHAR_RX_UUID_128B);
    public static final UUID UUID_BES_TX_128B = UUID.fromString(SampleGattAttributes.BES_CHAR_TX_UUID_128B);
    public static final UUID UUID_ACTION_RX = UUID.fromString(SampleGattAttributes.ACTION_CHAR_RX_UUID);
    private static String TAG = "BtService";
    private static BtService instance;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGatt mBluetoothGatt;
    /**
     * These are the service and characteristic UUIDs that serviceDiscover subscribes to for
     * notifications. The write pair below supplies mCharaWrite for sendBtMsg.
     */
    private UUID mUUIDService_notify = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");
    private UUID notify = UUID.fromString("00008888-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic mCharaNotification;
    BluetoothGattService notify_service;
    private BluetoothGattCharacteristic mCharaWrite;
    private UUID mUUIDService_write = UUID.fromString("00007777-0000-1000-8000-00805f9b34fb");
    private UUID write = UUID.fromString("00008877-0000-1000-8000-00805f9b34fb");
    BluetoothGattService write_service;
    private BluetoothGattCharacteristic mCharaRead;
    /**
     * True between a scan start and its stop, which keeps scanLeDevice(true) from starting a
     * second overlapping scan.
     */
    private boolean mScanning;
    private BluetoothReceiver mBluetoothReceiver;
    /**
     * Holds the devices found in the current scan. scanLeDevice(true) replaces it with a new list,
     * and leScanCallback checks it to skip addresses already reported.
     */
    private List<DeviceEntry> mDeviceEntries = new ArrayList<>();
    /** Address of the device invokeBt started bonding with; the bond receiver connects it once bonded. */
    private String bondingMac;
    int cread = 0;
    /**
     * Turns codes into actions on the handler's thread. Code 1 ends the scan and code 2 sends a
     * fixed command over SPP. Code 5 posts index 5 with its DeviceEntry, and code 103 posts index
     * 4 with msg.obj's device or, when obj is null, without one. Codes 6, 101 and 104 post plain
     * indices 6, 3 and 2. This class itself sends only codes 1, 5 and 6.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    scanLeDevice(false);
                    break;
                }
                case 2: {
                    BtSpp.getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 04 00 00 0C 00 BF"));
                    break;
                }
                case 6: {
                    sendEventMsg(6);
                    break;
                }
                case 5: {
                    if (msg.obj != null) {
                        DeviceEntry devEntry = (DeviceEntry) msg.obj;
                        EventBus.getDefault().post(new Event.EventConnectBt(5, devEntry));
                    }
                    break;
                }
                case 101: {
                    Log.e(TAG, "handleMessage: 蓝牙连接失败");
                    sendEventMsg(3);
                    break;
                }
                case 104: {
                    sendEventMsg(2);
                    break;
                }
                case 103: {
                    if (msg.obj != null) {
                        EventBus.getDefault().post(new Event.EventConnectBt(4, (DeviceEntry) msg.obj));
                    } else {
                        Log.e(TAG, "handleMessage: BLE连接成功");
                        sendEventMsg(4);
                    }
                    break;
                }
            }
        }
    };
    /**
     * Called for each advertisement heard during a scan, often many times per device. A device is
     * added only when its address is not yet listed and its non-empty name, upper-cased, contains
     * VTR8062_BLE. For example, vtr8062_ble_a matches, while an unnamed device or a repeated
     * address is skipped. The result is posted through mHandler as code 5 instead of being sent to
     * EventBus from the callback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                return;
            }
            String name = device.getName();
            String mac = device.getAddress();
            DeviceEntry bleEntry = findEntry(device);
            if (bleEntry == null && !TextUtils.isEmpty(device.getName())) {
                Log.e(TAG, "onLeScan: 名称" + name + "mac" + mac + "==" + rssi);
                if (device.getName().toUpperCase().contains("VTR8062_BLE")) {
                    DeviceEntry deviceEntry = new DeviceEntry(device, 3);
                    mDeviceEntries.add(deviceEntry);
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = deviceEntry;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Lazily creates the shared instance with new on the first call and returns that same object
     * on later calls.
     */
    public static BtService getInstance() {
        if (instance == null) {
            instance = new BtService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: ");
        // Both SPP helpers receive this service and mHandler before any scan or connection starts.
        BtSpp.getInstance().initSpp(this, mHandler);
        BtSppConnect.getInstance().initSppConnect(this, mHandler);
        //添加广播
        IntentFilter intentFilter = new IntentFilter();
        mBluetoothReceiver = new BluetoothReceiver();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //ACTION_BOND_STATE_CHANGED广播用于蓝牙设备的配对
        //只有在配对（创建绑定）过程中，经历的状态转换才会发此广播
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //ACTION_PAIRING_REQUEST广播可以用于打开蓝牙设备配对
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(mBluetoothReceiver, intentFilter);
    }

    /**
     * With true, it starts a scan only if the adapter is on and no scan is running, clears the
     * found list and schedules code 1 so that this method runs with false after 10000 ms. With
     * false, it stops the scan, cancels that timeout and posts code 6. The false branch runs even
     * when no scan was active, so every stop, whether manual or timed, yields one event 6.
     */
    public void scanLeDevice(boolean enable) {
        Log.e(TAG, "scanLeDevice: 扫描蓝牙" + enable);
        if (enable) {
            if (bluetoothAdapter.isEnabled() && !mScanning) {
                mScanning = true;
                mDeviceEntries = new ArrayList<>();
                // Dropping any earlier timeout first leaves exactly one pending stop for this
                // scan.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 10000);
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
            mHandler.removeMessages(1);
            mScanning = false;
            Message msg = new Message();
            msg.what = 6;
            msg.obj = mDeviceEntries;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Linear search by MAC address: returns the first entry whose device address equals the given
     * device's, or null when none does, including on an empty list.
     */
    private synchronized DeviceEntry findEntry(BluetoothDevice device) {
        DeviceEntry ble = null;
        for (DeviceEntry d : mDeviceEntries) {
            if (d.device.getAddress().equals(device.getAddress())) {
                ble = d;
                break;
            }
        }
        return ble;
    }

    /**
     * 发送事件消息
     */
    private void sendEventMsg(int index) {
        EventBus.getDefault().post(new Event.EventConnectBt(index));
    }

    /**
     * 手动配对接口
     */
    public void invokeBt(BluetoothDevice device) {
        // SPP connects here only if the bond is already complete when createBond returns; while
        // bonding is still in progress the bond receiver connects once it completes. Any
        // reflection or Bluetooth error is reported as failure 3.
        Boolean returnValue = false;
        try {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                //利用反射方法调用BluetoothDevice.createBond(BluetoothDevice remoteDevice);
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                returnValue = (Boolean) createBondMethod.invoke(device);
                if (returnValue && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.e(TAG, "invokeBt: 连接蓝牙");
                    BtSpp.getInstance().connectBtBySpp(device);
                } else if (returnValue) {
                    bondingMac = device.getAddress();
                }
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.e(TAG, "invokeBt: BluetoothDevice.BOND_BONDED)");
                BtSpp.getInstance().connectBtBySpp(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendEventMsg(3);
        }
    }

    public void connectBt(BluetoothDevice device) {
        String mac = device.getAddress();
        Log.e(TAG, "connectBt: 正在连接" + mac);
        // autoConnect is false, so this is a direct connection attempt that does not retry in the
        // background. Each call closes the previous GATT before replacing it, and the new link's
        // services are looked up afresh.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        write_service = null;
        mBluetoothGatt = device.connectGatt(MyApplication.getAppContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Any successful status posts event 1, for connects and disconnects alike. Any
                // other status posts event 3, whatever newState is.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendEventMsg(1);
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        Log.e(TAG, "蓝牙连接成功,开始搜索服务");
                        try {
                            // Waits 500 ms on the Bluetooth callback thread before requesting
                            // discovery. The discovery result then reaches serviceDiscover through
                            // onServicesDiscovered.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mBluetoothGatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        Log.e(TAG, "BLE蓝牙连接断开STATE_DISCONNECTED");
                    }
                } else {
                    sendEventMsg(3);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.e(TAG, "onServicesDiscovered: ");
                serviceDiscover(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // The bytes become hex text here on the callback thread, and only that text is
                // handed to mHandler, so dealReceOrder runs on the handler's thread.
                String msg = Tool.bytesToHexString(characteristic.getValue());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealReceOrder(msg);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.e(TAG, "onCharacteristicWrite: " + characteristic.getUuid().toString());
                // Only logs the result. GATT_SUCCESS, GATT_FAILURE and GATT_WRITE_NOT_PERMITTED
                // are named, and any other status logs nothing beyond the UUID.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "写入成功");
                } else if (status == BluetoothGatt.GATT_FAILURE) {
                    Log.e(TAG, "写入失败");
                } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                    Log.e(TAG, "没权限");
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.e(TAG, "onDescriptorWrite: ");
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.e(TAG, "onCharacteristicChanged: 收到通知");
                if (characteristic != null) {
                    // Notifications take the same path as reads: hex text now, dealReceOrder later
                    // on the handler's thread.
                    String msg = Tool.bytesToHexString(characteristic.getValue());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealReceOrder(msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Every received value, whether from a read or a notification, becomes an EventSendMsg with
     * first argument 1 and the hex text.
     */
    private void dealReceOrder(String data) {
        Log.e(TAG, "dealReceOrder: 收到蓝牙信息" + data);
        EventBus.getDefault().post(new Event.EventSendMsg(1, data));
    }

    /**
     * Does nothing when no GATT exists; otherwise it disconnects and then closes the link. The
     * field keeps the closed object, which connectBt closes again before replacing it.
     */
    public void disConnect() {
        if (mBluetoothGatt != null) {
            Log.e(TAG, "disConnect: 断开ble");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void serviceDiscover(BluetoothGatt gatt, int status) {
        // A result from a link that connectBt has since replaced is ignored.
        if (gatt != mBluetoothGatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_service = mBluetoothGatt.getService(mUUIDService_notify);
            // The write characteristic is looked up once per link: connectBt clears write_service
            // for each new GATT.
            if (write_service == null) {
                write_service = mBluetoothGatt.getService(mUUIDService_write);
                mCharaWrite = write_service.getCharacteristic(write);
                Log.e(TAG, "serviceDiscover: 写特征");
            }
            mCharaNotification = notify_service.getCharacteristic(notify);
            Log.e(TAG, "serviceDiscover：通知UUID ==" + mCharaNotification.getUuid().toString());
            // Enabling notifications takes two steps. setCharacteristicNotification only routes
            // incoming values to onCharacteristicChanged on this side, and the remote device
            // starts sending them only after its Client Characteristic Configuration descriptor
            // (0x2902) is written with ENABLE_NOTIFICATION_VALUE.
            boolean notificationEnabled = mBluetoothGatt.setCharacteristicNotification(mCharaNotification, true);
            Log.e(TAG, "设备notification服务===" + notificationEnabled);
            UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = mCharaNotification.getDescriptor(cccdUuid);
            boolean descriptorSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // writeDescriptor only queues the request, and its result arrives in
            // onDescriptorWrite, which only logs. Event 4 below is posted without waiting for that
            // result.
            boolean descriptorWritten = mBluetoothGatt.writeDescriptor(descriptor);
            Log.e(TAG, "--B3---" + descriptorSet + "--B4--" + descriptorWritten);
            Log.e(TAG, "serviceDiscover: 已连接蓝牙" + mBluetoothGatt.getDevice().getAddress());
            sendEventMsg(4);
        } else {
            Log.e(TAG, "设备连接服务失败，不能通讯，请重新连接" + status);
            //连接失败
            sendEventMsg(3);
        }
    }

    /**
     * Returns the first characteristic of the service whose UUID equals the given one and that
     * supports NOTIFY. Failing that, it returns the first such match supporting INDICATE, and
     * otherwise null. Example: a matching characteristic with properties 0x20 (indicate only) is
     * passed over by the first loop and returned by the second.
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service, UUID serviceUUID) {
        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattCharacteristic> chas = service.getCharacteristics();
        for (BluetoothGattCharacteristic cha : chas) {
            if ((cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                if (serviceUUID.equals(cha.getUuid())) {
                    characteristic = cha;
                    break;
                }
            }
        }
        if (characteristic != null) return characteristic;
        for (BluetoothGattCharacteristic cha : chas) {
            if ((cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                if (serviceUUID.equals(cha.getUuid())) {
                    characteristic = cha;
                    break;
                }
            }
        }
        return characteristic;
    }

    /**
     * Writes data to the characteristic found by serviceDiscover and returns silently when either
     * that characteristic or the GATT is absent. The write type follows the characteristic's
     * properties: no-response when WRITE_NO_RESPONSE is set, otherwise the default acknowledged
     * write. Example: properties 0x0C (0x04 no-response plus 0x08 write) select no-response.
     */
    public void sendBtMsg(byte[] data) {
        if (mCharaWrite == null || mBluetoothGatt == null) {
            return;
        }
        if ((mCharaWrite.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            Log.e(TAG, "sendBtMsg: ==1");
            mCharaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            Log.e(TAG, "sendBtMsg: ==2");
            mCharaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        Log.e(TAG, "sendBtMsg: 发送指令");
        mCharaWrite.setValue(data);
        mBluetoothGatt.writeCharacteristic(mCharaWrite);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is removed here, before the GATT link and the SPP
        // helpers are released.
        unregisterReceiver(mBluetoothReceiver);
        disConnect();
        Log.e(TAG, "onDestroy: 服务销毁");
        BtSpp.getInstance().stopBtServer();
        BtSppConnect.getInstance().release();
    }

    /**
     * Handles the broadcasts registered in onCreate. Apart from the bonded-device and
     * ACL-disconnect cases, each branch only logs or does nothing.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                //配对蓝牙请求
                Log.e(TAG, "ACTION_PAIRING_REQUEST");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //搜索到一个新设备，不处理
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                //配对事件
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = device.getBondState();
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "取消配对");
                        break;
                    // Clearing bondingMac before connecting means a later BONDED broadcast for the
                    // same address starts no second SPP connection. Bonds completed for other
                    // addresses are ignored.
                    case BluetoothDevice.BOND_BONDED:
                        if (device.getAddress().equals(bondingMac)) {
                            bondingMac = null;
                            BtSpp.getInstance().connectBtBySpp(device);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                //手机蓝牙开关状态事件
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        Log.e(TAG, "手机蓝牙关闭");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        Log.e(TAG, "手机蓝牙开启");
                        break;
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                // Only logs here. A device counts as the app's own when its address equals
                // Constant.BT_DEVICE_MAC.
                if (!TextUtils.isEmpty(mac) && mac.equals(Constant.BT_DEVICE_MAC)) {
                    Log.e(TAG, "连接蓝牙");
                } else {
                    Log.e(TAG, "连接是其他蓝牙，不处理...");
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                Log.e(TAG, "收到蓝牙断开广播:" + mac + "==" + Constant.BT_DEVICE_MAC);
                // Only a disconnect of the address in Constant.BT_DEVICE_MAC counts, so while that
                // constant is empty every disconnect is treated as another device's. A match
                // informs MyApplication through setcloseByBt and posts event 2.
                if (!TextUtils.isEmpty(Constant.BT_DEVICE_MAC) && mac.equals(Constant.BT_DEVICE_MAC)) {
                    Log.e(TAG, "蓝牙断开");
                    MyApplication.getInstance().setcloseByBt();
                    sendEventMsg(2);
                } else {
                    Log.e(TAG, "断开其他蓝牙，不处理...");
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // A missing extra defaults to 0, which equals SCO_AUDIO_STATE_DISCONNECTED, so
                // such a broadcast takes the close branch and logs.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
                        Log.e(TAG, "sco打开成功" + MyApplication.getInstance().getSco());
                        break;
                    }
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING: {
                        Log.e(TAG, "sco state:SCO_AUDIO_STATE_CONNECTING");
                        break;
                    }
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: {
                        Log.e(TAG, "关闭SCO" + MyApplication.getInstance().getSco());
                        break;
                    }
                }
            }
        }
    }
}
