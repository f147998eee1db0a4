/*
 * Stand-in for the entry point of the recorder's Bluetooth SDK (Actions "ibluz",
 * com.actions.ibluz.factory.BluzDeviceFactory), which no registry serves. getDevice gives a working
 * connector over Android's BluetoothAdapter that talks to the recorder stand-in
 * (standin.Vtr8062Recorder); see BluzDeviceSpp.
 */
package com.actions.ibluz.factory;

import android.content.Context;

public class BluzDeviceFactory {

    /** A new connector; never null. */
    public static IBluzDevice getDevice(Context context) {
        return new BluzDeviceSpp(context);
    }
}
