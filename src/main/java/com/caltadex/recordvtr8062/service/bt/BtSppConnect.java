/*
 * Wraps one IBluzDevice from BluzDeviceFactory in a single shared instance that finds devices,
 * connects them and runs a byte stream over the device's IO channel. initSppConnect must run
 * first: it stores the Context and Handler and registers the two listeners, and most public
 * methods do nothing while the device is null. Results reach the app as Handler messages: what 5
 * for each newly found matching device, and what 103 with a DeviceEntry for connection reports and
 * openIO calls. Once the IO channel is open, a background thread reads chunks, turns them into
 * upper-case hex text and passes them on the Handler's thread to EventBus as EventSendMsg.
 */
package com.caltadex.recordvtr8062.service.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.factory.IBluzIO;
import com.caltadex.recordvtr8062.bean.DeviceEntry;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.BtService;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.Tool;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BtSppConnect {
    final String TAG = "BtSppConnect";
    /**
     * Created on first getInstance call; the listeners and the read thread all share this one
     * object's fields.
     */
    private static BtSppConnect mBtSppConnect;
    private IBluzDevice mBluzConnector;
    /**
     * Null until openIO or a state 11 report fetches it from the device; sendBtMsg and readByte
     * both check it before use.
     */
    private IBluzIO iBluzIO;
    private Context mContext;
    private Handler mHandler;

    public static BtSppConnect getInstance() {
        if (mBtSppConnect == null)
            mBtSppConnect = new BtSppConnect();
        return mBtSppConnect;
    }


    /**
     * Does nothing once a device exists, so a later Context or Handler is ignored until release
     * clears the device.
     */
    public void initSppConnect(Context mContext, Handler mHandler) {
        if (mBluzConnector == null) {
            Log.e(TAG, "initSppConnect: 初始化spp");
            this.mContext = mContext;
            this.mHandler = mHandler;
            mBluzConnector = BluzDeviceFactory.getDevice(mContext);
            mBluzConnector.setOnDiscoveryListener(mOnDiscoveryListener);
            mBluzConnector.setOnConnectionListener(mConnectionListener);
        }
    }

    public IBluzDevice getmBluzConnector() {
        return mBluzConnector;
    }

    /**
     * No null check here, so initSppConnect must have run first.
     */
    public void optenBt() {
        mBluzConnector.enable();
    }

    /**
     * Gives false rather than an error while no device is set.
     */
    public boolean isEnabled() {
        boolean enable = false;
        if (mBluzConnector != null) {
            enable = mBluzConnector.isEnabled();
        }
        return enable;
    }

    /**
     * Clearing doRead first lets the read loop end after its current read; nulling the device lets
     * the next initSppConnect build a fresh one with its listeners.
     */
    public void release() {
        Log.e(TAG, "release: 断开数据连接");
        if (mBluzConnector != null) {
            doRead = false;
            mBluzConnector.release();
            mBluzConnector = null;
        }
    }


    /**
     * Devices seen so far, matched by address in findEntry; both onFound and
     * onConnectionStateChanged append to it.
     */
    private List<DeviceEntry> mDeviceEntries = new ArrayList<DeviceEntry>();
    private boolean mDiscoveryStarted = false;

    /**
     * A fresh list means previously seen devices are reported again; the scan itself is run by
     * BtService.scanLeDevice.
     */
    public void startDiscovery() {
        if (mBluzConnector != null) {
            mDiscoveryStarted = false;
            mDeviceEntries = new ArrayList<DeviceEntry>();
            BtService.getInstance().scanLeDevice(true);
        }
    }

    public void connectBt(DeviceEntry deviceEntry) {
        if (mBluzConnector != null) {
            mBluzConnector.connect(deviceEntry.device);
        }
    }

    public void connectBt(BluetoothDevice device) {
        if (mBluzConnector != null) {
            mBluzConnector.connect(device);
        }
    }

    /**
     * The flags are cleared and the reader is interrupted before the device disconnect is called,
     * so the loop stops and the Constant flags read as unconnected from here on.
     */
    public void disConnectBt(BluetoothDevice device) {
        if (mBluzConnector != null) {
            doRead = false;
            Constant.isConnected = false;
            Constant.IS_SPP = false;
            if (readThread != null) {
                readThread.interrupt();
                readThread = null;
            }
            mBluzConnector.disconnect(device);
        }
    }

    //    主动连接数据通道
    public void openIO(DeviceEntry deviceEntry) {
        // doRead is set before readBtMsg starts the thread, or its loop would exit at once. If the
        // device was released it is rebuilt from the stored Context, so initSppConnect must have
        // run at least once.
        Log.e(TAG, "openIO: ");
        doRead = true;
        if (mBluzConnector != null) {
            iBluzIO = mBluzConnector.getIO();
        } else {
            Log.e(TAG, "openIO: mBluzConnector为空");
            mBluzConnector = BluzDeviceFactory.getDevice(mContext);
            mBluzConnector.setOnDiscoveryListener(mOnDiscoveryListener);
            mBluzConnector.setOnConnectionListener(mConnectionListener);
            iBluzIO = mBluzConnector.getIO();
        }
        readBtMsg();
        // The 200 ms pause gives the reader thread time to start before the first command; it
        // blocks the calling thread.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] statusQuery = Tool.HexCommandtoByte("AE 08 04 00 00 0C 00 BF");
        // sendBtMsg gives false when the IO is null or the write throws; one more try follows
        // after another 200 ms, and its result is ignored.
        boolean sent = getInstance().sendBtMsg(statusQuery);
        if (!sent) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 04 00 00 0C 00 BF"));
        }

        // what 103 is sent with the entry as passed in, whether or not either send succeeded.
        Message message = new Message();
        message.what = 103;
        message.obj = deviceEntry;
        mHandler.sendMessage(message);
    }

    private IBluzDevice.OnDiscoveryListener mOnDiscoveryListener = new IBluzDevice.OnDiscoveryListener() {

        @Override
        public void onDiscoveryStarted() {
            Log.e(TAG, "onDiscoveryStarted: 开始扫描");
        }

        // Skips nulls, unnamed devices and addresses already in the list, so each device is
        // announced at most once per list; only matching names are stored with state 3 and sent as
        // what 5.
        @Override
        public void onFound(BluetoothDevice btDevice) {
            //连接设备已存在，故不添加
            if (btDevice == null)
                return;
            if (findEntry(btDevice) != null || btDevice.getName() == null)
                return;
            Log.e(TAG, "onFound:扫描到蓝牙 " + btDevice.getName());
            // Upper-casing first makes the match case-insensitive, e.g. a name like vtr8062_ble_01
            // matches.
            if (btDevice.getName().toUpperCase().contains("VTR8062_BLE")) {
                DeviceEntry newDevice = new DeviceEntry(btDevice, 3);
                mDeviceEntries.add(newDevice);
                Message message = new Message();
                message.what = 5;
                message.obj = newDevice;
                mHandler.sendMessage(message);
            }
        }

        // An unknown device with a name and address is added to the list before the filter below,
        // so devices that fail the filter are still remembered. Only a name containing
        // Constant.DEVICE_NAME and an address starting with F4 leads to a report.
        @Override
        public void onConnectionStateChanged(BluetoothDevice btDevice, int state) {
            if (btDevice != null) {
                DeviceEntry deviceEntry = findEntry(btDevice);
                if (deviceEntry == null) {

                    if (TextUtils.isEmpty(btDevice.getName()) || TextUtils.isEmpty(btDevice.getAddress()))
                        return;
                    else {
                        deviceEntry = new DeviceEntry(btDevice, state);
                        mDeviceEntries.add(deviceEntry);
                    }
                }

                if (!TextUtils.isEmpty(btDevice.getName()) && !TextUtils.isEmpty(btDevice.getAddress()) && btDevice.getName().toUpperCase().contains(Constant.DEVICE_NAME) && btDevice.getAddress().substring(0, 2).equals("F4")) {

                    Log.e(TAG, "onConnectionStateChanged:" + state + "==" + btDevice.getName());

                    // State 4 is stored as 3 and 14 as 1; 5, 11 and any other value pass through
                    // unchanged.
                    if (state == 4) {
                        state = 3;
                        Log.e(TAG, "onConnectionStateChanged: A2DP_DISCONNECTED");
                    } else if (state == 14) {
                        Log.e(TAG, "onConnectionStateChanged: A2DP_CONNECTED");
                        state = 1;
                    } else if (state == 5) {
                        Log.e(TAG, "onConnectionStateChanged: 请求配对");
                    } else if (state == 11) {
                        Log.e(TAG, "onConnectionStateChanged: SPP_CONNECTED");
                        // On state 11 the reader starts and the statusQuery bytes are sent, as in
                        // openIO but without its pauses or retry.
                        if (deviceEntry.device.getName().toUpperCase().contains(Constant.DEVICE_NAME)) {
                            doRead = true;
                            iBluzIO = mBluzConnector.getIO();
                            readBtMsg();
                            byte[] statusQuery = Tool.HexCommandtoByte("AE 08 04 00 00 0C 00 BF");
                            BtSppConnect.getInstance().sendBtMsg(statusQuery);
                        }
                    }
                    // The entry keeps the mapped state, so a later findEntry returns it with that
                    // value; what 103 is sent for every state that passes the filter.
                    deviceEntry.state = state;
//                    spp连接状态上报APP
                    Message message = new Message();
                    message.what = 103;
                    message.obj = deviceEntry;
                    mHandler.sendMessage(message);
                }
            }

        }

        @Override
        public void onDiscoveryFinished() {
            Log.e(TAG, "onDiscoveryFinished:扫描结束 ");
        }
    };




    private IBluzDevice.OnConnectionListener mConnectionListener = new IBluzDevice.OnConnectionListener() {
        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
            Log.e(TAG, "onConnected: 已连接设备" + bluetoothDevice.getName() + bluetoothDevice.getAddress());
        }

        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            Log.e(TAG, "onDisconnected: 断开设备" + bluetoothDevice.getName() + bluetoothDevice.getAddress());
        }
    };

    /**
     * Linear search comparing address strings; returns the first match or null.
     */
    private synchronized DeviceEntry findEntry(BluetoothDevice btDevice) {
        for (DeviceEntry child : mDeviceEntries) {
            if (child.device.getAddress().equals(btDevice.getAddress())) {
                return child;
            }
        }
        return null;
    }


    //往蓝牙模块写入数据
    public boolean sendBtMsg(byte[] msg) {
        // Nothing is written until openIO or a state 11 report has fetched the IO; a write
        // exception also gives false.
        if (iBluzIO == null || mBluzConnector == null) {
            Log.e(TAG, "sendBtMsg:无法通讯");
            return false;
        }
        Log.e(TAG, "sendBtMsg: 通过spp发送指令");
        try {
            iBluzIO.write(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "sendBtMsg: 写入异常，进行蓝牙断开操作" + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    //        开始接收蓝牙模块数据
    private Thread readThread;
    /**
     * Set by openIO and state 11; cleared by release, disConnectBt and any exception in readByte.
     */
    private volatile boolean doRead = false;

    /**
     * Each call starts a new thread that keeps calling readByte until doRead is false.
     */
    private void readBtMsg() {
        Log.e(TAG, "读蓝牙消息");
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // doRead is volatile, so the loop sees a change made on another thread on its next
                // pass.
                while (doRead) {
                    readByte();
                }
            }
        });
        readThread.start();
    }

    /**
     * Reads up to 1024 bytes per call; a count of zero or less only logs, while any exception
     * clears doRead and so ends the loop.
     */
    public void readByte() {
        try {
            // 接收文本消息
            if (iBluzIO != null) {
                byte[] buffer = new byte[1024];
                int resultLen = iBluzIO.read(buffer, 0, buffer.length);
                if (resultLen > 0) {
                    // Copies only the bytes read, so a 3-byte reply becomes a 3-byte array, not
                    // 1024 bytes with trailing zeros.
                    byte[] data = new byte[resultLen];
                    for (int i = 0; i < resultLen; i++) {
                        data[i] = buffer[i];
                    }
                    Log.i(TAG, "read key:" + bytesToHexString(data));

                    String key = bytesToHexString(data);
                    // Parsing is posted to the Handler's thread, so EventBus subscribers get the
                    // data there and not on the reader thread. Not as what 0 (a plain post): the
                    // Handler's own removeMessages(0) would drop a reply still queued.
                    Message reply = Message.obtain(mHandler, () -> dealReceOrder(key));
                    reply.what = -1;
                    mHandler.sendMessage(reply);
                } else {
                    Log.e(TAG, "read result fail");
                }
            } else {
                Log.e(TAG, "readByte: 未打开io流");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "read result Exception:" + e.getLocalizedMessage());
            doRead = false;
        }
    }

    /**
     * Posts the hex text with the value 1 as an EventSendMsg to the default EventBus.
     */
    private void dealReceOrder(String data) {
        Log.e(TAG, "dealReceOrder: 收到蓝牙信息" + data);
        EventBus.getDefault().post(new Event.EventSendMsg(1, data));
    }

    /**
     * Gives null, not an empty string, for null or empty input. Each byte is padded to two digits
     * and separated by one space; e.g. {0x0A, (byte) 0xBF} becomes "0a bf" and then "0A BF".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Without the mask a negative byte such as -65 would print as ffffffbf.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            if (i == src.length - 1) {
                stringBuilder.append(hv);
            } else {
                stringBuilder.append(hv);
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString().toUpperCase();
    }
}
