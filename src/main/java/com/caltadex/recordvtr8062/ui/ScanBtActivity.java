/*
 * Drives a screen that finds a Bluetooth device, lists it, and connects the phone to it, showing a
 * fading status text while it searches or connects. On each resume, and whenever the adapter
 * reports it has turned on, refresh() first tries a device already connected. If there is none, it
 * tries a saved BLE address, and otherwise it starts discovery. Results arrive as EventBus events
 * in updateBtStatus, which fills the list and moves a BLE link on to a classic link through
 * mHandler. On success it stores both addresses and finishes. Handler messages 1, 2 and 3 are the
 * follow-up and timeout steps of that sequence, and they share isBleConn, bleMac and sppMac with
 * the click and event handlers.
 */
package com.caltadex.recordvtr8062.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import butterknife.OnClick;

import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.adapter.DeviceListAdapter;
import com.caltadex.recordvtr8062.bean.DeviceEntry;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.BtService;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.view.loadText.FadeInTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙对码模块
 */
public class ScanBtActivity extends Activity
        implements AdapterView.OnItemClickListener {

    /**
     * The views below are filled in by ButterKnife.bind in onCreate, so they are null before that
     * call.
     */
    @BindView(R.id.next)
    TextView next;
    @BindView(R.id.bt_list_view)
    ListView btListView;
    @BindView(R.id.device_status)
    FadeInTextView deviceStatus;
    @BindView(R.id.status_Layout)
    LinearLayout statusLayout;
    @BindView(R.id.btn_conn)
    Button btnConn;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_layout)
    LinearLayout btnLayout;
    @BindView(R.id.tv_bottom)
    TextView tvBottom;

    String TAG = "ScanBtActivity";

    /**
     * Shows mDeviceEntries; after each change the list is passed to it again through
     * setDeviceList.
     */
    private DeviceListAdapter deviceListAdapter;
    /**
     * Request code for the enable-Bluetooth intent, matched in onActivityResult.
     */
    final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mDiscoveryStarted;
    private BluetoothManager mBluetoothManager;
    /**
     * Devices shown in the list; initView replaces this instance, and both starting a search and
     * Bluetooth turning off empty it.
     */
    private List<DeviceEntry> mDeviceEntries = new ArrayList<>();
    private IBluzDevice mBluzConnector;
    /**
     * Set when a connection event without a device entry arrives, and cleared by a timeout or
     * failure; it gates the classic step in message 1, the reconnect button and the disconnect
     * done by the next button.
     */
    private boolean isBleConn = false;
    /**
     * True from startDiscovery until the search-finished event (6) or the adapter turning off;
     * while set, refresh skips initEntry.
     */
    private boolean isSearch = false;
    /** Set when the user declines to turn Bluetooth on, so the following onResume does not ask again. */
    private boolean isCancel = false;
    private int Count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbt);
        ButterKnife.bind(this);
        // Registered before anything can post events; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        initPermission();
        initView();
        // The receiver watches the adapter turning on and off, to reload or clear the list.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        // Connector that initEntry asks for an already connected device.
        mBluzConnector = BtSppConnect.getInstance().getmBluzConnector();
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // mBluetoothAdapter stays null if the system returns no Bluetooth manager.
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isCancel) {
            refresh();
        }
        // Cleared each time, so at most one resume is skipped.
        isCancel = false;
    }

    //刷新列表信息
    public void refresh() {
        // When Bluetooth is on, reloads only if no search and no BLE link is in progress;
        // otherwise it empties the list and asks the user to turn Bluetooth on.
        if (BtSppConnect.getInstance().isEnabled()) {
            if (!isSearch && !isBleConn) {
                initEntry();
            }
        } else {
            mDeviceEntries.clear();
            deviceListAdapter.setDeviceList(mDeviceEntries);
            openBlueTeeth();
        }
    }

    /**
     * 开始搜索蓝牙
     */
    private void startDiscovery() {
        // The status text replaces the list, and the list is emptied, so the entries added by
        // event 5 start fresh.
        startAnimation(getString(R.string.search_device_info));
        isSearch = true;
        mDeviceEntries.clear();
        deviceListAdapter.setDeviceList(mDeviceEntries);
        BtSppConnect.getInstance().startDiscovery();
    }

    /**
     * 先查找是否有连接的设备
     */
    private void initEntry() {
        // Checks the connector's own link first and then its A2DP link.
        BluetoothDevice connected = mBluzConnector.getConnectedDevice();
        //若获取数据为空，则去查找A2DP设备
        if (connected != null) {
            Log.e(TAG, "initEntry:1 " + connected.getName());
            getEntryState(connected, 11);
        } else {
            connected = mBluzConnector.getConnectedA2dpDevice();
            if (connected != null) {
                Log.e(TAG, "initEntry:2 " + connected.getName());
                getEntryState(connected, 1);
            }
        }

        // An already connected device whose name contains Constant.DEVICE_NAME and that is not yet
        // listed is opened directly, without discovery.
        if (connected != null) {//判断是否已经有连接
            if (findEntry(connected) == null) {
                Log.e(TAG, "initEntry:3 " + connected.getName());
                if (connected.getName().contains(Constant.DEVICE_NAME)) {
                    DeviceEntry entry = new DeviceEntry(connected, 11);
                    // The BLE address is the classic one with its first two characters replaced by
                    // CB, e.g. 12:34:56:78:9A:BC gives CB:34:56:78:9A:BC.
                    bleMac = "CB" +
                            connected.getAddress().substring(2, connected.getAddress().length());
                    sppMac = connected.getAddress();
                    BtSppConnect.getInstance().openIO(entry);
                    return;
                }
            }
        }
        // Falls back to the addresses saved after the last successful link; an empty saved BLE
        // address means no earlier pairing, so discovery starts instead.
        bleMac = SharedPreferencesUtils.getBleMac();
        sppMac = SharedPreferencesUtils.getSppMac();
        Log.e(TAG, "initEntry: " + bleMac + "===" + sppMac );
        if (!TextUtils.isEmpty(bleMac)){
            Log.e(TAG, "initEntry: 进行重新连接");
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleMac);
            BtService.getInstance().connectBt(device);
            startAnimation(getString(R.string.conn_device_info));
            // Message 3 is an 8-second deadline; removing any earlier one keeps only one pending.
            // If no BLE link is reported before it fires, bleMac is cleared and the status stops.
            mHandler.removeMessages(3);
            mHandler.sendEmptyMessageDelayed(3, 8 * 1000);
        }else {
            startDiscovery();
        }
    }

    /**
     * Returns the state of the listed entry for the same device, or defaultState when the device
     * is not listed.
     */
    private int getEntryState(BluetoothDevice device, int defaultState) {
        for ( DeviceEntry entry : mDeviceEntries) {
            if (entry.device.equals(device)) {
                return entry.state;
            }
        }
        return defaultState;
    }

    /**
     * Matches on address string and returns the first matching entry, or null when none matches.
     */
    private synchronized DeviceEntry findEntry(BluetoothDevice device) {
        DeviceEntry found = null;
        for (DeviceEntry entry : mDeviceEntries) {
            if (entry.device.getAddress().equals(device.getAddress())) {
                found = entry;
                break;
            }
        }
        return found;
    }

    private void initView() {
        // The adapter starts bound to this new list.
        mDeviceEntries = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter(this, mDeviceEntries);
        btListView.setAdapter(deviceListAdapter);
        btListView.setOnItemClickListener(this);
    }

    //打开蓝牙
    public void openBlueTeeth() {
        // A refusal shows the search button, which asks again; the list reloads through the
        // STATE_ON broadcast, which calls refresh().
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    @OnClick({R.id.btn_conn, R.id.btn_search, R.id.next})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_conn:
                // Reconnect button: it does nothing while a BLE link is up. With a known BLE
                // address it retries that address under the same 8-second deadline as initEntry;
                // otherwise it acts like the search button.
                if (!isBleConn){
                    if (!TextUtils.isEmpty(bleMac)){
                        Log.e(TAG, "initEntry: 进行重新连接");
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleMac);
                        BtService.getInstance().connectBt(device);
                        startAnimation(getString(R.string.conn_device_info));
                        mHandler.removeMessages(3);
                        mHandler.sendEmptyMessageDelayed(3, 8 * 1000);
                    }else {
                        if (BtSppConnect.getInstance().isEnabled()) {
                            startDiscovery();
                        } else {
                            mDeviceEntries.clear();
                            deviceListAdapter.setDeviceList(mDeviceEntries);
                            openBlueTeeth();
                        }
                    }
                }
                break;
            case R.id.btn_search:
                if (BtSppConnect.getInstance().isEnabled()) {
                    startDiscovery();
                } else {
                    mDeviceEntries.clear();
                    deviceListAdapter.setDeviceList(mDeviceEntries);
                    openBlueTeeth();
                }
                break;
            // Next closes the screen, first dropping any BLE link and stopping the BLE scan.
            case R.id.next:
                if (isBleConn){
                    BtService.getInstance().disConnect();
                }
                BtService.getInstance().scanLeDevice(false);
                finish();
                break;
        }
    }

    /**
     *  itm点击事件
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    private String sppMac ="";
    /**
     * bleMac and sppMac are the BLE and classic addresses of the device being paired; both are
     * saved only when the classic link succeeds, and an empty bleMac hides the reconnect button.
     */
    private String bleMac = "";
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceEntry deviceEntry = (DeviceEntry) parent.getItemAtPosition(position);
        Log.e(TAG, "onItemClick: " + deviceEntry.device.getAddress() + "\n" + deviceEntry.device.getName());
        // The BLE scan is stopped before any connect attempt.
        BtService.getInstance().scanLeDevice(false);
        // Names containing VTR8062_BLE, in any letter case, take the BLE path. The classic address
        // is made by putting F4 in place of the first two characters, e.g. CB:34:56:78:9A:BC
        // becomes F4:34:56:78:9A:BC, and the classic link follows later from message 1. Other
        // devices connect over classic at once, with bleMac cleared.
        if (deviceEntry.device.getName().toUpperCase().contains("VTR8062_BLE")) {
            Constant.IS_SPP = false;
            sppMac = "F4" + deviceEntry.device.getAddress().substring(2, deviceEntry.device.getAddress().length());
            bleMac = deviceEntry.device.getAddress();
            Log.e(TAG, "onItemClick: ==========" + sppMac);
            BtService.getInstance().connectBt(deviceEntry.device);
            startAnimation(getString(R.string.conn_device_info));
        } else {
            Constant.IS_SPP = true;
            sppMac = deviceEntry.device.getAddress();
            bleMac = "";
            BtSppConnect.getInstance().connectBt(deviceEntry.device);
        }
    }

    /**
     * 蓝牙连接及超时处理
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1, sent 1.5 s after the BLE link is reported, opens the classic link to
                // sppMac and arms message 2 as an 8-second timeout; it does nothing if the BLE
                // link was lost meanwhile.
                case 1:
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接" + isBleConn);
                    if (isBleConn) {
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sppMac);
                        Log.e(TAG, "handleMessage: 进行经典蓝牙连接" + device.getAddress() );
                        BtSppConnect.getInstance().connectBt(device);
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(2, 8 * 1000);
                    }
                    break;
                // Message 2 means the classic link did not succeed within 8 seconds, so the BLE
                // link is dropped and the failure is shown.
                case 2:
                    isBleConn = false;
                    Log.e(TAG, "handleMessage: 蓝牙连接超时");
                    BtService.getInstance().disConnect();
                    Tool.showToast(ScanBtActivity.this, getString(R.string.device_conn_error));
                    stopAnimation();
                    break;
                // Message 3 means the reconnect to the saved BLE address timed out; clearing
                // bleMac makes stopAnimation hide the reconnect button.
                case 3:
                    bleMac = "";
                    stopAnimation();
                    break;
            }
        }
    };

    /**
     * 开启字体动态效果
     *
     * @param animationStr
     */
    private void startAnimation(String animationStr) {
        // Hides the list and the buttons and shows the status text; a running fade is stopped
        // before the new one starts.
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        deviceStatus.setTextString(animationStr + ".", "...");
        btnLayout.setVisibility(View.GONE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.startFadeInAnimation();
    }

    /**
     * Shows the no-device text with the buttons, and shows the reconnect button only when a BLE
     * address is known.
     */
    private void noDevice() {
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.setText(getString(R.string.no_device));
        btnLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(bleMac)){
            btnConn.setVisibility(View.GONE);
        }else {
            btnConn.setVisibility(View.VISIBLE);
        }
    }

    private void stopAnimation() {
        // Ends a search or connect wait with the failure text and the buttons, using the same
        // reconnect-button rule as noDevice.
        deviceStatus.setText(getString(R.string.device_conn_error));
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        btnLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(bleMac)){
            btnConn.setVisibility(View.GONE);
        }else {
            btnConn.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt connectBt) {
        switch (connectBt.status) {
            case 1://蓝牙连接中
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            // A disconnect marks the device as not connected and starts a new search at once.
            case 2://蓝牙连接断开
                Constant.isConnected = false;
                startDiscovery();
                break;
            case 3://蓝牙连接失败
                // A failure cancels the pending classic timeout so it cannot show a second error
                // toast, and clears isBleConn as that timeout would.
                mHandler.removeMessages(2);
                isBleConn = false;
                bleMac = "";
                stopAnimation();
                break;
            case 4://连接状态变化
                // An event without an entry is taken as the BLE link coming up. It cancels the
                // reconnect deadline, sends a fixed command over that link, and schedules the
                // classic step 1.5 s later.
                if (connectBt.deviceEntry == null) {
                    mHandler.removeMessages(3);
                    isBleConn = true;
                    BtService.getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 10 00 00 18 00 BF"));
                    mHandler.sendEmptyMessageDelayed(1, 1500);
                } else {
                    // Entries whose name lacks Constant.DEVICE_NAME are ignored.
                    if (connectBt.deviceEntry.device.getName().contains(Constant.DEVICE_NAME)) {
                        updateStatus(connectBt.deviceEntry);
                        Log.e(TAG, "updateBtStatus: " + connectBt.deviceEntry.state);
                        // State 11 completes pairing: the link is marked connected, its address is
                        // stored, the classic timeout is cancelled, and both addresses are saved
                        // before the screen closes.
                        if (connectBt.deviceEntry.state == 11) {//已经连接上了
                            Constant.isConnected = true;
                            Constant.BT_DEVICE_MAC = connectBt.deviceEntry.device.getAddress();
                            Constant.IS_SPP = true;
                            mHandler.removeMessages(2);
                            SharedPreferencesUtils.setBleMac(bleMac);
                            SharedPreferencesUtils.setSppMac(sppMac);
                            finish();
                        } else if (connectBt.deviceEntry.state == 3) {
                            if (!Constant.isConnected) {
                                Tool.showToast(this, getString(R.string.device_conn_error));
                                mHandler.removeMessages(2);
                                isBleConn = false;
                                stopAnimation();
                            }
                        } else {
                            startAnimation(getString(R.string.conn_device_info));
                        }
                    }
                }
                break;
            case 6://完成搜索
                // When the search ends with an empty list, the no-device view appears; otherwise
                // the list stays shown.
                isSearch = false;
                if (mDeviceEntries.size() < 1) {
                    noDevice();
                }
                break;
            case 5:// 找到蓝牙
                // Each found device is appended, and the list replaces the status view.
                if (connectBt.deviceEntry != null) {
                    btListView.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.GONE);
                    mDeviceEntries.add(connectBt.deviceEntry);
                    deviceListAdapter.setDeviceList(mDeviceEntries);
                }
                break;
        }
    }

    private void updateStatus(DeviceEntry deviceEntry) {
        // Every listed entry for the same device is replaced, and the adapter is refreshed even
        // when nothing matched.
        if (mDeviceEntries.size() > 0) {
            for (int i = 0; i < mDeviceEntries.size(); i++) {
                if (mDeviceEntries.get(i).device.equals(deviceEntry.device)) {
                    // The matching slot takes the reported entry, so the adapter refresh below
                    // shows its new state.
                    mDeviceEntries.set(i, deviceEntry);
                }
            }
        }
        deviceListAdapter.setDeviceList(mDeviceEntries);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.e(TAG, "onActivityResult: 同意打开蓝牙");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.e(TAG, "onActivityResult: 取消打开蓝牙");
                    // A refusal leaves the no-device view with its buttons, including the
                    // reconnect button only if a BLE address is known.
                    isCancel = true;
                    noDevice();
                    break;
            }
        }
    }

    /**
     * 蓝牙状态监测
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 判断它是否是BluetoothAdapter.STATE_CHANGED 动作
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 通过intent获取蓝牙的实时信号
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // STATE_OFF empties the list and clears isSearch, STATE_ON runs refresh() as
                // onResume does, and the turning states only log.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF://蓝牙已关闭
                        mDeviceEntries.clear();
                        deviceListAdapter.setDeviceList(mDeviceEntries);
                        Log.e(TAG, "STATE_OFF 手机蓝牙关闭");
                        isSearch = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF://蓝牙正在关闭
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_ON://蓝牙已打开
                        Log.e(TAG, "STATE_ON 手机蓝牙开启");
                        refresh();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON://蓝牙正在打开
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the default handling, so the screen can only be left through the next
        // button or a successful link; other keys behave as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;//屏蔽返回键
    }

    /**
     * 权限
     */
    private int permissionCount = 0;

    /**
     * Requests every listed permission not yet granted under code 1. On Android 6.0 and later it
     * also requests coarse location on its own under the same code.
     */
    private void initPermission() {
        String permissions[] = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
        }
    }

    /**
     * Equal to the general request code, so onRequestPermissionsResult handles both requests
     * alike.
     */
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the storage permission's result is acted on.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The storage file is created only once writes are allowed.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "读写权限打开");
                        FileUtils.CreateFile();
                    } else {
                        Log.e(TAG, "读写权限未打开");
                        // Each denial is counted: the first three re-run initPermission, which
                        // again asks for every permission still missing, and the fourth only logs.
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
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver and EventBus registrations made in onCreate and drops pending
        // handler messages, so no timeout fires on a closed screen.
        unregisterReceiver(mReceiver);
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        EventBus.getDefault().unregister(this);
    }
}
