/*
 * Runs the screen that finds and connects the companion Bluetooth device. On resume, if Bluetooth
 * is on, it asks for the headset profile proxy. A single already-connected matching device goes
 * straight to BtSppConnect; otherwise classic discovery fills the list and connects on its own to
 * the remembered classic address. Progress comes back as EventBus EventConnectBt events: message 2
 * on mHandler acts as a connection timeout that restores the retry buttons, and a state of 11
 * finishes the activity. Tapping a BLE entry opens a GATT link, writes a command once services are
 * found, then message 1 switches to a classic connection; notification bytes are re-posted as hex
 * strings.
 */
package com.caltadex.recordvtr8062.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.adapter.DeviceListAdapter;
import com.caltadex.recordvtr8062.bean.DeviceEntry;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.view.MessageShowDialog;
import com.caltadex.recordvtr8062.view.loadText.FadeInTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the list's item-click listener, so a tapped entry starts a connection. GATT
 * callbacks arrive off the main thread and are posted to mHandler, and EventBus events are
 * delivered on the main thread.
 */
public class ScanBtActivity2 extends Activity implements AdapterView.OnItemClickListener {
    String TAG = "ScanBtActivity2";
    private IBluzDevice mBluzConnector;
    @BindView(R.id.next)
    TextView next;
    @BindView(R.id.bt_list_view)
    ListView btListView;
    @BindView(R.id.tv_bottom)
    TextView tvBottom;
    @BindView(R.id.device_status)
    FadeInTextView deviceStatus;
    @BindView(R.id.status_Layout)
    LinearLayout statusLayout;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_conn)
    Button btnConn;
    @BindView(R.id.btn_layout)
    LinearLayout btnLayout;

    /**
     * Set when the user declines to turn Bluetooth on. The next onResume then shows the "open
     * Bluetooth" prompt instead of calling refresh, and clears the flag so later resumes behave
     * normally.
     */
    boolean isCancel;
    final int REQUEST_ENABLE_BT = 1;
    private DeviceListAdapter deviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * GATT link created by connectBt and replaced on each call (the previous one is closed, and
     * the last one at onDestroy); serviceDiscover, sendBtMsg and disConnect all act on whichever
     * link is current.
     */
    private BluetoothGatt mBluetoothGatt;
    /***
     * notification 服务 uuid
     */
    private UUID mUUIDService_notify = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");
    BluetoothGattService notify_service;
    private BluetoothGattCharacteristic mCharaNotification;
    /***
     * notification 特征值uuid
     */
    private UUID notify = UUID.fromString("00008888-0000-1000-8000-00805f9b34fb");

    /**
     * The write service is looked up only while write_service is still null, so after a link's
     * discovery its characteristic is reused; connectBt clears it for each new link.
     */
    private UUID mUUIDService_write = UUID.fromString("00007777-0000-1000-8000-00805f9b34fb");
    /***
     * write特征的UUID
     */
    private UUID write = UUID.fromString("00008877-0000-1000-8000-00805f9b34fb");
    /**
     * 写
     */
    private BluetoothGattCharacteristic mCharaWrite;
    BluetoothGattService write_service;
    /**
     * True once the BLE link is ready (a status 4 event with no entry), and cleared on every
     * failure path. While it is true, refresh skips the headset lookup and the connect button does
     * nothing.
     */
    private boolean isBleConn = false;
    /**
     * True from discovery start until discovery finishes, gives up or is cancelled; refresh checks
     * it so a running scan is not restarted.
     */
    private boolean isSearch = false;
    /**
     * When true, the search button opens the system Bluetooth settings instead of scanning. It is
     * set when the headset profile reports a connected device that is not a single matching one.
     */
    private boolean toBtSetting = false;
    private MessageShowDialog showDialog;
    private BluetoothHeadset mBluetoothHeadset;


    /**
     * Receives the asynchronous result of initEntry's getProfileProxy call and decides between
     * reusing an existing connection and scanning.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                // Each refresh asks for a new proxy, so the one it replaces is closed.
                if (mBluetoothHeadset != null && mBluetoothHeadset != proxy) {
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }
                mBluetoothHeadset = (BluetoothHeadset) proxy;

                List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                if (devices.size() > 0) {
                    BluetoothDevice device = devices.get(0);
                    Log.e(TAG, "onServiceConnected: 已连接蓝牙" + device.getName());
                    // Reuse only applies when exactly one device is connected, its uppercased name
                    // contains Constant.DEVICE_NAME and its address starts with "F4". The BLE
                    // address swaps those two characters: "F4:11:22:33:44:55" gives bleMac
                    // "CB:11:22:33:44:55", because substring(2) keeps ":11:22:33:44:55".
                    if (devices.size() == 1 && device.getName().toUpperCase().contains(Constant.DEVICE_NAME) && device.getAddress().substring(0, 2).equals("F4")) {
                        toBtSetting = false;
                        // Built with state 11, the same value that makes updateBtStatus record the
                        // address and finish when an event carries it.
                        DeviceEntry entry = new DeviceEntry(device, 11);
                        bleMac = "CB" + device.getAddress().substring(2, device.getAddress().length());
                        sppMac = device.getAddress();
                        SharedPreferencesUtils.setBleMac(bleMac);
                        SharedPreferencesUtils.setSppMac(sppMac);
                        startAnimation(getString(R.string.conn_device_info));
                        BtSppConnect.getInstance().openIO(entry);
                    } else {
                        // Connected devices exist but none qualifies, so the user is pointed to
                        // system settings rather than a scan.
                        Log.e(TAG, "onServiceConnected: 已连接其他设备");
                        isCancel = false;
                        toBtSetting = true;
                        deviceStatus.setText(R.string.no_conn_to_dis_device);
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(R.string.to_dis_devices);
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                    }
                } else {
                    // Skipped while a classic connection attempt is in progress (toConn), so a
                    // late proxy callback does not clear the list and start scanning
                    // mid-connection.
                    if (!toConn) {
                        toBtSetting = false;
                        Log.e(TAG, "onServiceConnected: 没有连接的设备开始搜索");
                        startDiscovery();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.e(TAG, "onServiceDisconnected: ");
            // Discovery restarts whatever profile was lost; only the log line depends on the
            // profile.
            startDiscovery();
            if (profile == BluetoothProfile.HEADSET) {
                Log.e(TAG, "onServiceDisconnected: 蓝牙耳机");
            }
        }
    };

    private List<DeviceEntry> mDeviceEntries = new ArrayList<>();
    /**
     * Counts consecutive connection timeouts. On the fourth timeout (1, 2, 3, then 4 > 3) it
     * resets to zero and the manual-connection hint is shown.
     */
    private int timeoutCount = 0;
    /**
     * Counts discovery rounds that found nothing. It is reset on resume, when a device is found,
     * and when discovery is cancelled for a connection.
     */
    private int emptyScanCount;
    /**
     * Both addresses are loaded from preferences in onCreate. An empty sppMac means no remembered
     * device, which hides the connect button in noDevice and stopAnimation.
     */
    private String sppMac = "";
    private String bleMac = "";
    /**
     * Marks that a classic connection attempt has started. It stops the proxy listener from
     * scanning and changes how a BLE failure (status 3) updates the screen.
     */
    private boolean toConn = false;
    /**
     * Created on the main thread, so messages run there. Message 0 handles a declined enable
     * request, 1 moves from the BLE link to a classic connection, and 2 is the connection timeout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //用户取消打开蓝牙
                    isCancel = false;
                    deviceStatus.setText(getString(R.string.no_bluetooth));
                    btListView.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.VISIBLE);
                    btnLayout.setVisibility(View.VISIBLE);
                    btnConn.setVisibility(View.GONE);
                    btnSearch.setText(getString(R.string.open_bluetooth));
                    if (deviceStatus.isLoading()) {
                        deviceStatus.stopFadeInAnimation();
                    }

                    break;
                case 1:
                    // Drops the GATT link and waits 200 ms on the main thread before the classic
                    // connect, so the BLE disconnect is issued first. It then arms an 8 s timeout.
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接" + isBleConn);
                    disConnect();
                    toConn = true;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // sppMac must hold a valid address here; getRemoteDevice rejects malformed
                    // ones with an exception.
                    BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sppMac);
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接" + btDevice.getAddress());
                    BtSppConnect.getInstance().connectBt(btDevice);
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(2, 8000);
                    break;
                case 2:
                    // The timeout only acts if Constant.sppConn is still false when it fires; a
                    // connection that completed in time leaves the screen as it is.
                    if (!Constant.sppConn) {
                        isBleConn = false;
                        toConn = false;
                        Log.e(TAG, "handleMessage: 蓝牙连接超时");
                        Tool.showToast(ScanBtActivity2.this, getString(R.string.device_conn_error));
                        stopAnimation();
                        timeoutCount++;
                        if (timeoutCount > 3) {
                            timeoutCount = 0;
                            Tool.showToast(ScanBtActivity2.this, getString(R.string.manual_conn_device));
                        }

                    } else {
                        Log.e(TAG, "handleMessage: 已经连接成功");
                    }

                    break;
            }
        }
    };

    /**
     * Tracks adapter power changes and drives the discovery loop. It also auto-connects when the
     * remembered classic address shows up during a scan.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    // Bluetooth was switched off, so scan and BLE flags are reset and the screen
                    // offers to turn it back on.
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "STATE_OFF 手机蓝牙关闭");
                        isSearch = false;
                        isBleConn = false;
                        deviceStatus.setText(getString(R.string.no_bluetooth));
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(getString(R.string.open_bluetooth));
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    // Fires after openBlueTeeth's enable() too, so refresh runs the headset check
                    // or a scan once the adapter is actually on.
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "STATE_ON 手机蓝牙开启");
                        btnSearch.setText(getString(R.string.again_search_device));
                        refresh();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    default:
                        break;
                }

            }
            //发现设备
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从intent中获取设备

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Discovery can report the same device several times; findEntry compares addresses
                // so each appears once.
                if (findEntry(device) == null) {
                    // Unnamed devices are ignored. The uppercased name must contain
                    // Constant.DEVICE_NAME and the address must start with "F4" to be listed.
                    if (!TextUtils.isEmpty(device.getName())) {
                        Log.e(TAG, "蓝牙" + device.getName() + ":" + device.getAddress() + "\n");
                        if (device.getName().toUpperCase().contains(Constant.DEVICE_NAME)) {
                            if (device.getAddress() != null) {
                                if (device.getAddress().substring(0, 2).equals("F4")) {
                                    btListView.setVisibility(View.VISIBLE);
                                    statusLayout.setVisibility(View.GONE);
                                    DeviceEntry entry = new DeviceEntry(device, 0);
                                    mDeviceEntries.add(entry);
                                    deviceListAdapter.setDeviceList(mDeviceEntries);
                                    // The remembered classic address was found. Discovery is
                                    // cancelled, because a running scan competes with the
                                    // connection, and the connection starts with an 8 s timeout.
                                    if (device.getAddress().equals(sppMac)) {
                                        if (mBluetoothAdapter.isDiscovering()) {
                                            emptyScanCount = 0;
                                            isSearch = false;
                                            mBluetoothAdapter.cancelDiscovery();
                                        }
                                        BtSppConnect.getInstance().connectBt(device);
                                        startAnimation(getString(R.string.conn_device_info));
                                        mHandler.removeMessages(2);
                                        mHandler.sendEmptyMessageDelayed(2, 8000);
                                    }
                                }
                            }
                        }

                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.e(TAG, "onReceive: 开始搜索");
                isSearch = true;
                startAnimation(getString(R.string.search_device_info));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.e(TAG, "onReceive: 搜索结束");
                // An empty result rescans up to three more times. emptyScanCount goes 0→1→2→3 over
                // three empty rounds, and the fourth empty finish shows noDevice, giving four scans
                // in all.
                if (mDeviceEntries.size() == 0) {
                    if (emptyScanCount < 3) {
                        emptyScanCount++;
                        startDiscovery();
                    } else {
                        emptyScanCount = 0;
                        isSearch = false;
                        noDevice();
                        Log.e(TAG, "onReceive: 未搜索到蓝牙");
                    }

                } else {
                    emptyScanCount = 0;
                    isSearch = false;
                    deviceListAdapter.setDeviceList(mDeviceEntries);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanbt);
        ButterKnife.bind(this);
        // Registered before any connection can start so no EventConnectBt is missed; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered in onCreate and removed in onDestroy, so broadcasts still update the screen
        // while it is paused.
        registerReceiver(mReceiver, filter);
        bleMac = SharedPreferencesUtils.getBleMac();
        sppMac = SharedPreferencesUtils.getSppMac();

        // initEntry later replaces this with BluetoothAdapter.getDefaultAdapter(); OnClick,
        // onItemClick and onDestroy dereference it, so a device without Bluetooth reaches them
        // with null.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each visit to the screen gets a fresh allowance of empty discovery retries.
        // Constant.isScan stays true until onPause.
        emptyScanCount = 0;
        Constant.isScan = true;
        if (!isCancel) {
            refresh();
        } else {
            isCancel = false;
            deviceStatus.setText(getString(R.string.no_bluetooth));
            btListView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            btnConn.setVisibility(View.GONE);
            btnSearch.setText(getString(R.string.open_bluetooth));
            if (deviceStatus.isLoading()) {
                deviceStatus.stopFadeInAnimation();
            }
        }


    }

    /**
     * With Bluetooth on and neither a scan nor a BLE link active, it starts the headset check,
     * which leads to reuse or discovery. With Bluetooth off it asks to enable it.
     */
    public void refresh() {

        if (BtSppConnect.getInstance().isEnabled()) {
            if (!isSearch && !isBleConn) {
                initEntry();
            }
        } else {
            openBlueTeeth();
        }
    }

    /***
     * 开始搜索
     */
    private void startDiscovery() {
        // The list is emptied on every call, so entries from an earlier round disappear and
        // findEntry only removes duplicates within one scan.
        startAnimation(getString(R.string.search_device_info));
        mDeviceEntries.clear();
        deviceListAdapter.setDeviceList(mDeviceEntries);
        // 如果正在搜索,即关闭搜索
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        isSearch = true;
        // Any pending timeout is dropped so a stale message 2 cannot show a connection error
        // during the scan.
        mHandler.removeMessages(2);
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * getProfileProxy returns immediately; the headset result arrives later in mProfileListener,
     * bound to the application context.
     */
    private void initEntry() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mBluetoothAdapter.getProfileProxy(MyApplication.getAppContext(), mProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * 返回列表中该设备的状态，不在列表中时返回默认值
     */
    private int getEntryState(BluetoothDevice device, int defaultState) {
        for (DeviceEntry entry : mDeviceEntries) {
            if (entry.device.equals(device))
                return entry.state;
        }
        return defaultState;
    }

    /**
     * Matches by address rather than object equality and returns null when the device is not
     * listed.
     */
    private synchronized DeviceEntry findEntry(BluetoothDevice device) {
        DeviceEntry deviceEntry = null;
        for (DeviceEntry entry : mDeviceEntries) {
            if (entry.device.getAddress().equals(device.getAddress())) {
                deviceEntry = entry;
                break;
            }
        }
        return deviceEntry;
    }

    private void initView() {
        showDialog = new MessageShowDialog(this);
        // Replaces the field's initial list. The adapter and later setDeviceList calls all receive
        // this same instance.
        mDeviceEntries = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter(this, mDeviceEntries);
        btListView.setAdapter(deviceListAdapter);
        btListView.setOnItemClickListener(this);
    }

    /**
     * doSure only requests enable() and starts the waiting animation. The STATE_ON broadcast then
     * continues the flow through refresh.
     */
    public void openBlueTeeth() {
        showDialog.showDialog(getString(R.string.app_open_bt), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.enable();
                }
                startAnimation(getString(R.string.open_bt));
            }

            @Override
            public void doCancel() {
                Log.e(TAG, "doCancel: 取消打开蓝牙");
                // isCancel is set before message 0 so the following onResume also shows the "open
                // Bluetooth" state.
                isCancel = true;
                mHandler.sendEmptyMessage(0);
            }
        });
    }


    /**
     * Dispatches by view id. The search button opens settings, scans or asks to enable Bluetooth;
     * the connect button reuses the remembered address with an 8 s timeout, or scans when none is
     * stored.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                finish();
                break;
            case R.id.btn_search:
                if (mBluetoothAdapter.isEnabled()) {
                    if (toBtSetting) {
                        Intent btIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(btIntent);
                    } else {
                        startDiscovery();
                    }
                } else {
                    openBlueTeeth();
                }

                break;
            case R.id.btn_conn:
                if (!isBleConn) {
                    if (!TextUtils.isEmpty(sppMac)) {
                        Log.e(TAG, "initEntry: 进行重新连接");
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sppMac);
                        BtSppConnect.getInstance().connectBt(btDevice);
                        startAnimation(getString(R.string.conn_device_info));
                        mHandler.removeMessages(2);
                        mHandler.sendEmptyMessageDelayed(2, 8000);
                    } else {
                        if (mBluetoothAdapter.isEnabled()) {
                            startDiscovery();
                        } else {
                            openBlueTeeth();
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any running scan is cancelled before connecting so discovery does not compete with the
        // connection.
        DeviceEntry entry = (DeviceEntry) parent.getItemAtPosition(position);
        Log.e(TAG, "onItemClick: " + entry.device.getAddress() + "\n" + entry.device.getName());
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Names containing "VTR8062_BLE" take the GATT path. The classic address is derived by
        // putting "F4" in front of the part after the first two characters: "CB:11:22:33:44:55"
        // gives sppMac "F4:11:22:33:44:55". Both addresses are only kept in memory here.
        if (entry.device.getName().toUpperCase().contains("VTR8062_BLE")) {
            Constant.IS_SPP = false;
            sppMac = "F4" + entry.device.getAddress().substring(2, entry.device.getAddress().length());
            bleMac = entry.device.getAddress();
            Log.e(TAG, "onItemClick: ==========" + sppMac);
            connectBt(entry.device);
            startAnimation(getString(R.string.conn_device_info));
        } else {
            // Other entries connect over classic Bluetooth directly, with a 10 s timeout instead
            // of 8 s.
            Constant.IS_SPP = true;
            BtSppConnect.getInstance().connectBt(entry.device);
            sppMac = entry.device.getAddress();
            startAnimation(getString(R.string.conn_device_info));
            mHandler.removeMessages(1);
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2, 10000);
        }
    }

    /**
     * Hides the list and buttons and shows the status line. A running fade-in is stopped first so
     * the animation restarts with the new text.
     */
    private void startAnimation(String text) {
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        deviceStatus.setTextString(text + ".", "...");
        btnLayout.setVisibility(View.GONE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.startFadeInAnimation();
    }

    /**
     * Shown after four empty scans. The connect button only appears when sppMac is stored, since
     * btn_conn needs an address to reconnect.
     */
    private void noDevice() {
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.setText(getString(R.string.no_device));
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
        if (TextUtils.isEmpty(sppMac)) {
            btnConn.setVisibility(View.GONE);
        } else {
            btnConn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the retry controls after a failure; like noDevice, it shows the connect button only
     * when a remembered address exists.
     */
    private void stopAnimation() {
        deviceStatus.setText(getString(R.string.device_conn_error));
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
        if (TextUtils.isEmpty(sppMac)) {
            btnConn.setVisibility(View.GONE);
        } else {
            btnConn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles progress events on the main thread. Status 4 with a device entry reports the classic
     * connection state; status 3 and 4 without an entry come from serviceDiscover's GATT result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt event) {
        switch (event.status) {

            case 1:
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            // The connection failed: the GATT link is dropped, the pending timeout is removed and
            // the retry controls come back.
            case 2:
                Constant.isConnected = false;
                isBleConn = false;
                disConnect();
                Tool.showToast(this, getString(R.string.device_conn_error));
                mHandler.removeMessages(2);
                stopAnimation();
                break;
            // BLE failed or disconnected, so bleMac is cleared. If a classic attempt is under way
            // and Constant.isConnected is already true, the connecting animation is kept.
            case 3:
                Log.e(TAG, "updateBtStatus: BLE连接失败或断开");
                disConnect();
                isBleConn = false;
                mHandler.removeMessages(2);
                bleMac = "";
                if (!toConn) {
                    stopAnimation();
                } else {
                    if (!Constant.isConnected) {
                        stopAnimation();
                    }
                }
                break;
            case 4:
                if (event.deviceEntry != null) {
                    if (event.deviceEntry.device.getName().contains(Constant.DEVICE_NAME)) {
                        Log.e(TAG, "updateBtStatus: " + event.deviceEntry.state);
                        // State 11 means connected: the address is stored globally, the timeout is
                        // cancelled and the screen closes.
                        if (event.deviceEntry.state == 11) {
                            Constant.isConnected = true;
                            Constant.BT_DEVICE_MAC = event.deviceEntry.device.getAddress();
                            Constant.IS_SPP = true;
                            mHandler.removeMessages(2);
                            finish();
                        } else if (event.deviceEntry.state == 3) {
                            isBleConn = false;
                            Log.e(TAG, "updateBtStatus: A2DP断开连接");
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2, 4000);
                        } else if (event.deviceEntry.state == 2) {
                            Log.e(TAG, "updateBtStatus: A2DP正在连接");
                            if (mBluetoothAdapter.isDiscovering()) {
                                emptyScanCount = 0;
                                isSearch = false;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            toConn = true;
                            startAnimation(getString(R.string.conn_device_info));
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2, 8000);
                        } else if (event.deviceEntry.state == 5) {
                            isBleConn = false;
                            mHandler.removeMessages(2);
                            if (mBluetoothAdapter.isDiscovering()) {
                                emptyScanCount = 0;
                                isSearch = false;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            startAnimation(getString(R.string.pair_device_info));
                        } else {
                            toConn = true;
                            if (mBluetoothAdapter.isDiscovering()) {
                                emptyScanCount = 0;
                                isSearch = false;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            startAnimation(getString(R.string.conn_device_info));
                        }
                    }
                } else {
                    // The BLE link is ready: the command is written over GATT, then message 1
                    // follows 1.5 s later to switch to the classic connection at sppMac.
                    mHandler.removeMessages(2);
                    isBleConn = true;
                    sendBtMsg(Tool.HexCommandtoByte("AE 08 10 00 00 18 00 BF"));
                    mHandler.sendEmptyMessageDelayed(1, 1500);
                }
                break;
        }
    }


    /**
     * Records a declined enable request so the next onResume shows the "open Bluetooth" state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e(TAG, "onActivityResult: 同意打开蓝牙");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e(TAG, "onActivityResult: 取消打开蓝牙");
                        isCancel = true;
                        break;
                }
                break;
        }
    }

    public void connectBt(BluetoothDevice device) {
        String address = device.getAddress();
        Log.e(TAG, "connectBt: 正在连接" + address);
        // autoConnect is false, so this is a direct connection attempt. The callback runs off the
        // main thread, which is why received data is posted to mHandler. The previous link is
        // closed first and the new one's services are looked up afresh.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        write_service = null;
        mBluetoothGatt = device.connectGatt(MyApplication.getAppContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        Log.e(TAG, "蓝牙连接成功,开始搜索服务");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Services are only discovered after a successful connection;
                        // serviceDiscover then runs from onServicesDiscovered.
                        mBluetoothGatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        Log.e(TAG, "BLE蓝牙连接断开STATE_DISCONNECTED");
                    }

                } else {
                    // A failed or dropped link is reported as failure 3, as a failed discovery is.
                    Log.e(TAG, "onConnectionStateChange: ");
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
                // Bytes are turned into a hex string on the callback thread, and only that string
                // is handed to the main thread.
                final String msg = Tool.bytesToHexString(characteristic.getValue());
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
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.e(TAG, "onCharacteristicChanged: 收到通知");
                // A null characteristic is ignored so the hex conversion below is never reached
                // with it.
                if (characteristic == null) {
                    return;
                }
                final String msg = Tool.bytesToHexString(characteristic.getValue());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealReceOrder(msg);
                    }
                });
            }
        });

    }

    //蓝牙收到的数据
    private void dealReceOrder(String msg) {
        Log.e(TAG, "dealReceOrder: 收到蓝牙信息" + msg);
        EventBus.getDefault().post(new Event.EventSendMsg(1, msg));
    }

    /**
     * Only disconnects: the same mBluetoothGatt object stays set, so sendBtMsg can still be called
     * against it.
     */
    public void disConnect() {
        if (mBluetoothGatt != null) {
            Log.e(TAG, "disConnect: 断开ble");
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * On success it takes the notify and write characteristics, enables notifications and posts
     * status 4. Any non-success status posts 3, which updateBtStatus treats as a BLE failure.
     */
    private void serviceDiscover(BluetoothGatt gatt, int status) {
        // A result from a link that connectBt has since replaced is ignored.
        if (gatt != mBluetoothGatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_service = mBluetoothGatt.getService(mUUIDService_notify);
            if (write_service == null) {
                write_service = mBluetoothGatt.getService(mUUIDService_write);
                mCharaWrite = write_service.getCharacteristic(write);
                Log.e(TAG, "serviceDiscover: 写特征");
            }
            mCharaNotification = notify_service.getCharacteristic(notify);
            Log.e(TAG, "serviceDiscover：通知UUID ==" + mCharaNotification.getUuid().toString());
            // 2.启用设备的notification服务
            boolean notificationEnabled = mBluetoothGatt.setCharacteristicNotification(mCharaNotification, true);
            Log.e(TAG, "设备notification服务===" + notificationEnabled);
            final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = mCharaNotification.getDescriptor(cccdUuid);
            final boolean descriptorSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            final boolean descriptorWritten = mBluetoothGatt.writeDescriptor(descriptor);
            Log.e(TAG, "--B3---" + descriptorSet + "--B4--" + descriptorWritten);
            Log.e(TAG, "serviceDiscover: 已连接蓝牙" + mBluetoothGatt.getDevice().getAddress());
            // Posts status 4 without a device entry, which updateBtStatus treats as "BLE ready"
            // and answers by sending the command.
            sendEventMsg(4);
        } else {
            Log.e(TAG, "设备连接服务失败，不能通讯，请重新连接" + status);
            sendEventMsg(3);
        }
    }

    /**
     * Wraps a bare status in EventConnectBt so GATT results reach updateBtStatus the same way as
     * classic events.
     */
    private void sendEventMsg(int state) {
        EventBus.getDefault().post(new Event.EventConnectBt(state));
    }

    /**
     * Does nothing until both the link and the write characteristic exist. It writes without
     * response when the characteristic allows it, and with the default acknowledged write
     * otherwise.
     */
    public void sendBtMsg(byte[] msg) {
        if (mCharaWrite != null && mBluetoothGatt != null) {
            final int charaProp = mCharaWrite.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                Log.e(TAG, "sendBtMsg: ==1");
                mCharaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                Log.e(TAG, "sendBtMsg: ==2");
                mCharaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            Log.e(TAG, "sendBtMsg: 发送指令");
            mCharaWrite.setValue(msg);
            mBluetoothGatt.writeCharacteristic(mCharaWrite);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 屏蔽返回键
                return false;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Counts denied storage-permission requests. After three re-requests (counts 1 to 3), the
     * fourth denial stops asking.
     */
    int permissionCount = 0;

    private void initPermission() {
        String permissions[] = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

        ArrayList<String> toApplyList = new ArrayList<>();

        // Only permissions not yet granted are requested, and nothing is requested when all are
        // granted.
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the write-storage result is acted on: a grant creates the app's files through
        // FileUtils, and a denial asks again within the limit.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "读写权限打开");
                        FileUtils.CreateFile();
                    } else {
                        Log.e(TAG, "读写权限未打开");
                        permissionCount++;
                        if (permissionCount < 4) {
                            initPermission();
                        } else {
                            Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the global scanning flag while the screen is not in front; onResume sets it
        // again.
        Constant.isScan = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Pending messages are dropped so a timeout or the BLE-to-classic switch cannot run after
        // the activity is destroyed.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        EventBus.getDefault().unregister(this);
    }

}
