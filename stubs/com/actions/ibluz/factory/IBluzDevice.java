/*
 * Stand-in for the connector interface of the recorder's Bluetooth SDK (Actions "ibluz",
 * com.actions.ibluz.factory.IBluzDevice), which no registry serves. Only the members the app calls;
 * BluzDeviceFactory.getDevice gives the stand-in implementation (BluzDeviceSpp).
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

public interface IBluzDevice {

    /**
     * Connection states reported through onConnectionStateChanged: 1 A2DP connected, 2 A2DP
     * connecting, 3 disconnected, 5 pairing, 11 SPP connected, 12 SPP connecting, 13 SPP
     * disconnected.
     */
    interface OnDiscoveryListener {
        void onDiscoveryStarted();

        void onFound(BluetoothDevice device);

        void onConnectionStateChanged(BluetoothDevice device, int state);

        void onDiscoveryFinished();
    }

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    void setOnDiscoveryListener(OnDiscoveryListener listener);

    void setOnConnectionListener(OnConnectionListener listener);

    /** Turns the phone's Bluetooth on. */
    boolean enable();

    boolean isEnabled();

    /** Connects A2DP and then the SPP data link; the states arrive on another thread. */
    void connect(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    /** Closes the data channel and stops reporting; the connector is not used again. */
    void release();

    /** The data channel to the recorder (opened on demand, also without a prior connect). */
    IBluzIO getIO();

    /** The device whose SPP data link this connector holds, or null. */
    BluetoothDevice getConnectedDevice();

    /** The device connected for audio (A2DP), or null. */
    BluetoothDevice getConnectedA2dpDevice();
}
