/*
 * Stand-in for the data channel interface of the recorder's Bluetooth SDK (Actions "ibluz",
 * com.actions.ibluz.factory.IBluzIO), which no registry serves. The channel carries command frames
 * to the recorder and its reply frames back; see BluzDeviceSpp for the stand-in behind it.
 */
package com.actions.ibluz.factory;

public interface IBluzIO {
    /** Sends bytes to the recorder; throws once the channel is closed. */
    void write(byte[] buffer) throws Exception;

    /**
     * Blocks until one reply frame is ready and copies it into buffer (one frame per call);
     * returns its length. Throws once the channel is closed (release, disconnect, link lost).
     */
    int read(byte[] buffer, int offset, int count) throws Exception;
}
