/*
 * Keeps one RFCOMM socket link to a Bluetooth device and also queries and connects its A2DP and
 * headset profiles. initSpp must be called first, because the connect and profile methods use the
 * adapter and handler it stores. connectBtBySpp starts a ConnectBtThread that runs
 * connectBtSocket. That method opens the socket, takes its streams and starts the read thread. It
 * then posts checkSystemBtConnect, tries an A2DP connect and reports the outcome as handler
 * message codes. The read thread turns each chunk it reads into hex text and hands it to the
 * handler thread, which publishes it on EventBus. The send and write methods share the same
 * outputStream, and stopBtServer tears everything down on a background thread.
 */
package com.caltadex.recordvtr8062.service.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.tool.BluetoothUtil;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BtSpp {

    /**
     * Holds the instance that getInstance creates on its first call and returns on every later
     * call.
     */
    private static BtSpp mBtSpp;
    /**
     * Service-record UUID that connectBtByUUID passes to createRfcommSocketToServiceRecord.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    public static final UUID UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    /**
     * Null until initSpp runs, so any connect or profile method called before initSpp dereferences
     * null.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set by connectBtSocket and cleared by stopBtServer; sendBtMsg checks both it and
     * outputStream before writing.
     */
    private BluetoothSocket mBluetoothSocket;
    private OutputStream outputStream;
    private InputStream inputStream;

    private BluetoothServerSocket mBluetoothServerSocket;

    String TAG = "BtSpp";
    /**
     * Becomes true only after connect() on a newly created socket returns. If mBluetoothSocket
     * already exists, connectBtSocket leaves this flag at its previous value, so an earlier
     * success lets the existing socket be reused.
     */
    boolean bluetoothFlag = false;
    /**
     * Loop condition of the read thread; readByte clears it when a read throws.
     */
    boolean doRead = true;
    private Context mContext;
    private Handler mHandler;
    private Timer timer;
    private Thread connectThread;
    private Thread readThread;
    private int port;
    private TimerTask timerTask;
    public static int connectNum = 0;
    public static String MAC;


    public static BtSpp getInstance() {
        if (mBtSpp == null) {
            mBtSpp = new BtSpp();
        }

        return mBtSpp;
    }

    /**
     * Each call replaces the stored context and handler and creates a new Timer.
     */
    public void initSpp(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        timer = new Timer();
    }

    /**
     * Stores the MAC in Constant.BT_DEVICE_MAC before checking the bond state. An unbonded device
     * gets the hidden createBond called through reflection, a bonded one is only logged, and a
     * device that is still bonding gets nothing. Reflection failures are printed and swallowed.
     */
    public void invokeBt(BluetoothDevice bluetoothDevice) {
        Constant.BT_DEVICE_MAC = bluetoothDevice.getAddress();
        try {
            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                boolean returnValue = false;
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                //开始配对
                returnValue = (Boolean) createBondMethod.invoke(bluetoothDevice);
                if (returnValue) {
                    Log.e(TAG, "invokeBt: 连接蓝牙");
                }
            } else if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.e(TAG, "invokeBt: 已经配对成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled in asynchronously by the listener callbacks below, not by the state methods
     * themselves.
     */
    BluetoothProfile a2dpProfile;
    BluetoothProfile hfpProfile;

    /**
     * Requests an A2DP proxy, blocks the calling thread for 500 ms, then reads a2dpProfile. The
     * result is true only if a proxy is present by then (from this call or an earlier one) and
     * reports the device as STATE_CONNECTED. Otherwise it is false.
     */
    public boolean getA2dpState(BluetoothDevice bluetoothDevice) {
        // Each call registers a fresh listener, so every call makes a new proxy request.
        mBluetoothAdapter.getProfileProxy(MyApplication.getAppContext(), new profileListener(), BluetoothProfile.A2DP);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        Log.e(TAG, "a2dpProfile:" + a2dpProfile);
        if (a2dpProfile != null) {
            if (a2dpProfile.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Works like getA2dpState, but for the HEADSET profile and the hfpProfile field.
     */
    public boolean getHfpState(BluetoothDevice bluetoothDevice) {
        mBluetoothAdapter.getProfileProxy(MyApplication.getAppContext(), new hfpProfileListener(), BluetoothProfile.HEADSET);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        Log.e(TAG, "hfpProfile:" + hfpProfile);
        if (hfpProfile != null) {
            if (hfpProfile.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stores the headset proxy and closes the one it replaces. If any device is connected, it
     * calls the hidden connect(BluetoothDevice) on the first device that is already in
     * STATE_CONNECTED.
     */
    public class hfpProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.e(TAG, "connect to hfp server");
                // Each getHfpState asks for a new proxy, so the one it replaces is closed.
                if (hfpProfile != null && hfpProfile != proxy) {
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, hfpProfile);
                }
                hfpProfile = proxy;
                // Only devices.get(0) is considered, even when several devices are connected.
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                if (devices.size() > 0) {
                    Log.e("Orlenvy", "onServiceConnected==" + devices.get(0).getName());
                    if (profile == BluetoothProfile.HEADSET) {

                        BluetoothHeadset headset = (BluetoothHeadset) proxy;
                        int headsetState = headset.getConnectionState(devices.get(0));//先获取headset状态
                        if (headsetState == BluetoothHeadset.STATE_CONNECTED) {                   //判断是否连接

                            // Any reflection failure is ignored, so the callback still finishes
                            // with the proxy stored.
                            try {
                                Method connect = headset.getClass().getMethod("connect", BluetoothDevice.class);
                                connect.invoke(headset, devices.get(0));      //invoke反射机制

                                Log.e("Orlenvy", "onServiceConnected==" + "headset通道");
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.e(TAG, "onServiceDisconnected=" + profile);
        }
    }

    /**
     * Registered only by getA2dpState with the A2DP profile, so the profile argument is not
     * checked.
     */
    public class profileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.e(TAG, "connect to a2dp server");
            // Each getA2dpState asks for a new proxy, so the one it replaces is closed.
            if (a2dpProfile != null && a2dpProfile != proxy) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            }
            a2dpProfile = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.e(TAG, "disconnect to a2dp server");
            // Clearing the proxy makes getA2dpState return false and a2dpConnect do nothing until
            // a new proxy arrives.
            a2dpProfile = null;
        }
    }


    /**
     * Uses the same headset-connect steps as hfpProfileListener, but never stores or closes the
     * proxy it receives.
     */
    BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.e("Orlenvy", "onServiceConnected");
            List<BluetoothDevice> devices = proxy.getConnectedDevices();
            if (devices.size() > 0) {
                Log.e("Orlenvy", "onServiceConnected==" + devices.get(0).getName());
                if (profile == BluetoothProfile.HEADSET) {

                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    int headsetState = headset.getConnectionState(devices.get(0));//先获取headset状态
                    if (headsetState == BluetoothHeadset.STATE_CONNECTED) {                   //判断是否连接

                        try {
                            Method connect = headset.getClass().getMethod("connect", BluetoothDevice.class);
                            connect.invoke(headset, devices.get(0));      //invoke反射机制

                            Log.e("Orlenvy", "onServiceConnected==" + "headset通道");
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.e("Orlenvy", "未连接");
        }
    };

    /**
     * Teardown runs on a new thread, so blocking closes don't stall the caller. Closing the socket
     * aborts a read blocked in readByte, which then throws and clears doRead.
     */
    public void stopBtServer() {
        Log.e(TAG, "执行断开蓝牙连接");
        new Thread() {
            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(checkSystemBtConnect);
                    if (connectThread != null) {
                        connectThread.interrupt();
                        connectThread = null;
                    }
                    if (readThread != null) {
                        readThread.interrupt();
                        readThread = null;
                    }

                    // Any IOException skips the remaining steps, and Constant.isConnected then
                    // keeps its old value.
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                        mBluetoothSocket = null;
                    }
                    if (inputStream != null) {
                        Log.e(TAG, "执行关闭inputStream");
                        inputStream.close();
                        inputStream = null;
                    }
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    Constant.isConnected = false;
                } catch (IOException e) {
                    String msg = e.getLocalizedMessage();
                }
            }
        }.start();
    }

    /**
     * Only creates the socket and does not connect it. After one IOException it retries once, and
     * if both attempts fail it returns null. In that case connect() in connectBtSocket throws, and
     * the outer catch takes the failure path.
     */
    private BluetoothSocket connectBtByUUID(BluetoothDevice bluetoothDevice) {
        BluetoothSocket socket = null;
        try {
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        Log.e(TAG, "connectBtByUUID: 发起连接");
        return socket;
    }

    /**
     * Uses the hidden createRfcommSocket through reflection on fixed channel 1 and connects before
     * returning; all failures propagate to the caller.
     */
    private BluetoothSocket connectBtByChannel(BluetoothDevice bluetoothDevice) throws Exception {
        Class<?> clazz = bluetoothDevice.getClass();
        Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
        Method createSocket = clazz.getMethod("createRfcommSocket", paramTypes);

        Object[] params = new Object[]{Integer.valueOf(1)};
        BluetoothSocket socket = (BluetoothSocket) createSocket.invoke(bluetoothDevice, params);
        socket.connect();
        return socket;
    }

    /**
     * Creates a SCO socket through the hidden createScoSocket and connects it; failures propagate
     * to the caller.
     */
    public BluetoothSocket connectBtBySco(BluetoothDevice bluetoothDevice) throws Exception {
        Class<?> clazz = bluetoothDevice.getClass();
        Method createSocket = clazz.getMethod("createScoSocket");
        BluetoothSocket socket = (BluetoothSocket) createSocket.invoke(bluetoothDevice);
        socket.connect();
        return socket;
    }

    /**
     * Acts only if a2dpProfile was already set by an earlier getA2dpState; otherwise nothing
     * happens. Reflection errors are logged.
     */
    public void a2dpConnect(BluetoothDevice bluetoothDevice) {
        if (a2dpProfile != null) {
            BluetoothA2dp a2dp = (BluetoothA2dp) a2dpProfile;
            Class a2dpClass = a2dp.getClass();
            Class[] paramTypes = new Class[1];

            try {
                paramTypes[0] = Class.forName("android.bluetooth.BluetoothDevice");
                Log.e(TAG, "use reflect to connect a2dp");
                a2dpClass.getMethod("connect", paramTypes).invoke(a2dp, bluetoothDevice);

            } catch (Exception e) {
                Log.e(TAG, "error:" + e.toString());
            }
        }
    }

    /**
     * Runs on ConnectBtThread because connect() blocks. Success and failure are reported to the
     * handler as message codes 103 and 101, each delayed by 1000 ms.
     */
    public void connectBtSocket(BluetoothDevice bluetoothDevice) {
        try {
            // An ongoing discovery is stopped before connect(), since Android discovery competes
            // with connection setup.
            if (mBluetoothAdapter.isDiscovering()) {
                //如果蓝牙正在进行搜索，现在将蓝牙搜索事情掐断
                Log.e(TAG, "connectBtSocket: 连接");
                mBluetoothAdapter.cancelDiscovery();
            }

            if (mBluetoothSocket == null) {
                mBluetoothSocket = connectBtByUUID(bluetoothDevice);
                // Blocks until the link is up or fails; on failure control jumps to the first
                // catch with bluetoothFlag cleared.
                mBluetoothSocket.connect();
                bluetoothFlag = true;
            }
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            Log.e(TAG, "蓝牙连接失败1" + msg);
            bluetoothFlag = false;
            mHandler.sendEmptyMessageDelayed(101, 1000);
        }
        try {
            // Reached on a fresh success, or when an existing socket is reused while bluetoothFlag
            // is still true from before.
            if (bluetoothFlag && mBluetoothSocket != null) {
                Log.e(TAG, "socket连接成功");

                if (mBluetoothSocket != null) {
                    inputStream = mBluetoothSocket.getInputStream();
                    outputStream = mBluetoothSocket.getOutputStream();
                }

                // doRead must be set before the read thread starts, or a flag cleared by an
                // earlier read exception would end the new loop at once. A reader still running
                // on the reused socket is kept rather than joined by a second one.
                doRead = true;
                if (readThread == null || !readThread.isAlive()) {
                    readBtMsg();
                }
                readBtCount = 0;
                port = 0;
                Constant.BT_DEVICE_MAC = bluetoothDevice.getAddress();
                Log.e(TAG, "LINK_MAC:" + Constant.BT_DEVICE_MAC);
                // Any pending checkSystemBtConnect is removed before posting, so repeated connects
                // leave only one check queued.
                mHandler.removeCallbacks(checkSystemBtConnect);
                mHandler.post(checkSystemBtConnect);
                a2dpConnect(bluetoothDevice);
                // Message 103 follows a successful link by one second, after the read thread, the
                // checkSystemBtConnect run and the A2DP connect attempt have started.
                mHandler.sendEmptyMessageDelayed(103, 1000);
            } else {
                // The failed socket is closed and nulled so that the next call creates a fresh one
                // instead of reusing it.
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                    mBluetoothSocket = null;
                    Log.e(TAG, "蓝牙连接失败关闭socket");
                }
                mHandler.sendEmptyMessageDelayed(101, 1000);
            }
        } catch (IOException e) {
            Log.e(TAG, "蓝牙连接失败关闭socket");
            mHandler.sendEmptyMessageDelayed(101, 1000);
        }
    }

    // 检查系统蓝牙连接状态
    Runnable checkSystemBtConnect = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread. It calls BluetoothUtil.getConnectBt with the stored
            // MAC, then only logs the value of Constant.SYSTRM_BT_CONNECT.
            BluetoothUtil.getConnectBt(Constant.BT_DEVICE_MAC);
            if (!Constant.SYSTRM_BT_CONNECT) {
                Log.e(TAG, "系统蓝牙未连接");
            } else {
                Log.e(TAG, "系统蓝牙已连接");
            }
        }
    };

    /**
     * Carries the device into a worker thread so the blocking connectBtSocket stays off the
     * caller's thread.
     */
    private class ConnectBtThread extends Thread {
        BluetoothDevice mBluetoothDevice;

        public ConnectBtThread(BluetoothDevice bluetoothDevice) {
            this.mBluetoothDevice = bluetoothDevice;
        }

        @Override
        public void run() {
            connectBtSocket(mBluetoothDevice);
        }
    }

    /**
     * Each call overwrites connectThread, so stopBtServer interrupts only the most recently
     * started thread.
     */
    public void connectBtBySpp(BluetoothDevice bluetoothDevice) {
        Log.e(TAG, "Spp连接");
        connectThread = new ConnectBtThread(bluetoothDevice);
        connectThread.start();
    }

    /**
     * Only reset to zero on a successful connect.
     */
    int readBtCount = 0;

    /**
     * Starts a thread that calls readByte repeatedly while doRead stays true.
     */
    private void readBtMsg() {
        Log.e(TAG, "读蓝牙消息");
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (doRead) {
                    readByte();
                }
            }
        });
        readThread.start();
    }

    /**
     * Blocks for up to 1024 bytes and copies exactly ret of them into data. It converts data to
     * hex with Tool.bytesToHexString and posts dealReceOrder to the handler, so processing leaves
     * the reading thread.
     */
    public void readByte() {
        int ret;
        try {
            if (inputStream != null) {
                byte[] buffer = new byte[1024];

                ret = inputStream.read(buffer);
                // A result of 0 or -1 is only logged; the loop continues, because only an
                // exception clears doRead.
                if (ret > 0) {
                    byte[] data = new byte[ret];
                    for (int i = 0; i < ret; i++) {
                        data[i] = buffer[i];
                    }
                    String msg = Tool.bytesToHexString(data);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealReceOrder(msg);
                        }
                    });
                } else {
                    Log.e(TAG, "read result fail");
                }
            } else {
                Log.e(TAG, "readByte: 无法通讯");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "read result Exception:" + e.getLocalizedMessage());
            doRead = false;
        }
    }

    /**
     * Returns null for null or empty input. Otherwise each byte is masked to 0–255, padded to two
     * hex digits and uppercased. Example: {0x0A, (byte)0xFF} gives "a", padded to "0a", then "ff",
     * so the result is "0AFF".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Writes only when both the stream and the socket are set. A write IOException sends handler
     * message 104, while a missing stream is only logged.
     */
    public void sendBtMsg(byte[] data) {
        if (outputStream != null && mBluetoothSocket != null) {
            try {
                Log.e(TAG, "sendBtMsg: 通过spp发送指令");
                outputStream.write(data);
            } catch (IOException e) {
                Log.e(TAG, "sendBtMsg: 异常" + e.getLocalizedMessage());
                mHandler.sendEmptyMessage(104);
            }
        } else {
            Log.e(TAG, "sendBtMsg:无法通讯");
        }
    }

    /**
     * Publishes the hex text as Event.EventSendMsg with first argument 1, so EventBus subscribers
     * receive every chunk read.
     */
    private void dealReceOrder(String msg) {
        Log.e(TAG, "dealReceOrder: 收到蓝牙信息" + msg);
        EventBus.getDefault().post(new Event.EventSendMsg(1, msg));
    }

    /**
     * Writes the single character "5" with the default charset, which is byte 0x35 in
     * ASCII-compatible charsets. Only outputStream is checked, and failures are only logged.
     */
    public void write0X35() {
        try {
            if (outputStream != null) {
                outputStream.write("5".getBytes());
                Log.e(TAG, "write0X35...");
            }
        } catch (IOException e) {
            Log.e(TAG, "write0X35 fail...");
        }
    }

    /**
     * Same as write0X35, but writes "6".
     */
    public void write0X36() {
        try {
            if (outputStream != null) {
                outputStream.write("6".getBytes());
                Log.e(TAG, "write0X36...");
            }
        } catch (IOException e) {
            Log.e(TAG, "write0X36 fail...");
        }
    }

    /**
     * Same as write0X35, but writes "9".
     */
    public void write0X39() {
        try {
            if (outputStream != null) {
                outputStream.write("9".getBytes());
                Log.e(TAG, "write0X39...");
            }
        } catch (IOException e) {
            Log.e(TAG, "write0X39 fail...");
        }
    }
}
