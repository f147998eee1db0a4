/*
 * Holds only BLE characteristic UUID strings in full 128-bit text form, grouped by module type.
 * There are no methods or state.
 */
package com.caltadex.recordvtr8062.tool;

/**
 * BLE 特征值的 UUID
 */
public class SampleGattAttributes {
    /** 标准心率测量特征 */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /** ISSC 透传模块的接收特征(16 位形式) */
    public static final String ISSC_CHAR_RX_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    /** ISSC 透传模块的接收特征(128 位) */
    public static final String ISSC_CHAR_RX_UUID_128B = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    /** 恒玄(BES)方案的接收/发送特征 */
    public static final String BES_CHAR_RX_UUID_128B = "00008888-0000-1000-8000-00805f9b34fb";
    public static final String BES_CHAR_TX_UUID_128B = "00008877-0000-1000-8000-00805f9b34fb";
    /** 炬芯(Actions)方案的接收特征 */
    public static final String ACTION_CHAR_RX_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
}
