package com.caltadex.recordvtr8062.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙设备和它的连接状态
 * 0 经典蓝牙搜索到 1 A2DP已连接 2 A2DP连接中 3 断开/BLE搜索到 5 配对中 11 SPP已连接 12 SPP连接中 13 SPP断开
 */
public class DeviceEntry {
    public BluetoothDevice device;
    public int state;

    public DeviceEntry(BluetoothDevice device, int state) {
        this.device = device;
        this.state = state;
    }
}
