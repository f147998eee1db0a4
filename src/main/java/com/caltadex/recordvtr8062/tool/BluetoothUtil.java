/*
 * Checks whether system Bluetooth currently has a given MAC connected. The answer is written to
 * the shared flag Constant.SYSTRM_BT_CONNECT instead of being returned, so callers read the flag
 * after calling getConnectBt. isConnected tries three checks in order: the bond state, then the
 * hidden BluetoothDevice.isConnected through reflection, then the adapter-wide headset and A2DP
 * profile states.
 */
package com.caltadex.recordvtr8062.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 查询系统蓝牙是否连着某个设备, 结果写入 Constant.SYSTRM_BT_CONNECT
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /**
     * 不阻塞: 只看系统已知的状态. 设备须已配对; 用系统的 BluetoothDevice.isConnected 查询
     * (隐藏接口, 取不到时看耳机或 A2DP 是否有设备连着)
     */
    public static void getConnectBt(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each failed precondition clears the flag, so an earlier true is not left behind.
        if (adapter == null || !adapter.isEnabled() || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            Constant.SYSTRM_BT_CONNECT = false;
            return;
        }
        Constant.SYSTRM_BT_CONNECT = isConnected(adapter, adapter.getRemoteDevice(mac));
        Log.i(TAG, "getConnectBt: " + mac + " " + Constant.SYSTRM_BT_CONNECT);
    }

    private static boolean isConnected(BluetoothAdapter adapter, BluetoothDevice device) {
        try {
            // An unpaired device, or a failure reading the bond state, counts as not connected.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        try {
            // If the method is absent, throws, or returns something other than a Boolean, the
            // check falls through to the profile check.
            Method isConnected = BluetoothDevice.class.getMethod("isConnected");
            Object result = isConnected.invoke(device);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Exception e) {
            Log.i(TAG, "isConnected: " + e.getMessage());
        }
        try {
            // This fallback is not tied to the device. It is true when any device is connected on
            // either profile.
            return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
        } catch (Exception e) {
            return false;
        }
    }
}
