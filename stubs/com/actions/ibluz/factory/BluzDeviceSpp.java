/*
 * Stand-in for the connector inside the recorder's Bluetooth SDK (Actions "ibluz"), which no
 * registry serves. It works over Android's BluetoothAdapter (Robolectric's shadow in runs) and
 * talks to the recorder stand-in (standin.Vtr8062Recorder) in place of the real SPP socket:
 * connect() reports 2, 1, 12, 11 (A2DP connecting, A2DP connected, SPP connecting, SPP connected)
 * from its own thread, or 2, 3 when the device is not the recorder or Bluetooth is off; getIO()
 * opens the data channel whose writes go to the recorder and whose reads block for its replies,
 * one frame per read. When the link drops (disconnect(), or the recorder's "forget" command) the
 * channel closes, 13 and 3 are reported and Android's ACL_DISCONNECTED is broadcast, as a phone
 * does when a device goes away; the link coming up in connect() broadcasts ACL_CONNECTED.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.List;

import standin.Vtr8062Recorder;

class BluzDeviceSpp implements IBluzDevice, Vtr8062Recorder.LinkListener {
    private static final String TAG = "BluzDeviceSpp";

    static final int A2DP_CONNECTED = 1;
    static final int A2DP_CONNECTING = 2;
    static final int DISCONNECTED = 3;
    static final int SPP_CONNECTED = 11;
    static final int SPP_CONNECTING = 12;
    static final int SPP_DISCONNECTED = 13;

    /** Time between two connection steps. */
    private static final long STEP_MS = 200;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Vtr8062Recorder recorder = Vtr8062Recorder.get();
    private volatile OnDiscoveryListener discoveryListener;
    private volatile OnConnectionListener connectionListener;
    private boolean released;
    private BluetoothDevice sppDevice;
    private Channel io;

    BluzDeviceSpp(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        recorder.addLinkListener(this);
    }

    @Override
    public void setOnDiscoveryListener(OnDiscoveryListener listener) {
        discoveryListener = listener;
    }

    @Override
    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public boolean enable() {
        return adapter != null && adapter.enable();
    }

    @Override
    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void connect(final BluetoothDevice device) {
        if (device == null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnect(device);
            }
        }, "BluzConnect");
        t.setDaemon(true);
        t.start();
    }

    private void runConnect(BluetoothDevice device) {
        if (!report(device, A2DP_CONNECTING) || !pause()) {
            return;
        }
        if (!isEnabled() || !Vtr8062Recorder.ADDRESS.equalsIgnoreCase(device.getAddress())) {
            Log.e(TAG, "connect: no recorder at " + device.getAddress());
            report(device, DISCONNECTED);
            return;
        }
        if (recorder.bringLinkUp()) {
            announce(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        }
        if (!report(device, A2DP_CONNECTED) || !pause() || !report(device, SPP_CONNECTING) || !pause()) {
            return;
        }
        synchronized (this) {
            if (released) {
                return;
            }
            sppDevice = device;
        }
        report(device, SPP_CONNECTED);
        OnConnectionListener l = connectionListener;
        if (l != null) {
            l.onConnected(device);
        }
    }

    private boolean pause() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            return false;
        }
        synchronized (this) {
            return !released;
        }
    }

    private boolean report(BluetoothDevice device, int state) {
        synchronized (this) {
            if (released) {
                return false;
            }
        }
        OnDiscoveryListener l = discoveryListener;
        if (l != null) {
            l.onConnectionStateChanged(device, state);
        }
        return true;
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        if (device != null && Vtr8062Recorder.ADDRESS.equalsIgnoreCase(device.getAddress())) {
            recorder.dropLink();
        }
    }

    @Override
    public void onLinkDown() {
        BluetoothDevice device;
        synchronized (this) {
            if (released || (sppDevice == null && io == null)) {
                return;
            }
            device = sppDevice != null ? sppDevice : recorderDevice();
            sppDevice = null;
            if (io != null) {
                io.close();
                io = null;
            }
        }
        report(device, SPP_DISCONNECTED);
        report(device, DISCONNECTED);
        OnConnectionListener l = connectionListener;
        if (l != null) {
            l.onDisconnected(device);
        }
        announce(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
    }

    @Override
    public void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            sppDevice = null;
            if (io != null) {
                io.close();
                io = null;
            }
        }
        recorder.removeLinkListener(this);
    }

    @Override
    public synchronized IBluzIO getIO() {
        if (io == null || io.isClosed()) {
            io = new Channel(recorder.newInput());
            if (released || !isEnabled()) {
                io.close();
            } else {
                recorder.bringLinkUp();
                if (sppDevice == null) {
                    sppDevice = recorderDevice();
                }
            }
        }
        return io;
    }

    @Override
    public synchronized BluetoothDevice getConnectedDevice() {
        return sppDevice;
    }

    @Override
    public BluetoothDevice getConnectedA2dpDevice() {
        return recorder.isLinkUp() ? recorderDevice() : null;
    }

    private BluetoothDevice recorderDevice() {
        return adapter == null ? null : adapter.getRemoteDevice(Vtr8062Recorder.ADDRESS);
    }

    /** What Android broadcasts when a device's link comes up or goes away. */
    private void announce(String action, BluetoothDevice device) {
        if (context == null || device == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        try {
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "announce " + action + ": " + e);
        }
    }

    /** The SPP data channel: writes go to the recorder, its replies queue up for read. */
    static final class Channel implements IBluzIO {
        private final Vtr8062Recorder.Input input;
        private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        private boolean closed;

        Channel(Vtr8062Recorder.Input input) {
            this.input = input;
        }

        @Override
        public synchronized void write(byte[] buffer) throws IOException {
            if (closed) {
                throw new IOException("SPP channel closed");
            }
            if (buffer == null || buffer.length == 0) {
                return;
            }
            List<byte[]> out = input.feed(buffer, 0, buffer.length);
            replies.addAll(out);
            notifyAll();
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
            while (replies.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("read interrupted");
                }
            }
            if (closed) {
                throw new IOException("SPP channel closed");
            }
            byte[] frame = replies.poll();
            int n = Math.min(frame.length, count);
            System.arraycopy(frame, 0, buffer, offset, n);
            return n;
        }

        synchronized void close() {
            closed = true;
            replies.clear();
            notifyAll();
        }

        synchronized boolean isClosed() {
            return closed;
        }
    }
}
