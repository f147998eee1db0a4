/*
 * Wraps MyApplication.saveData and getData with small accessors per setting, each tied to a fixed
 * key. Setters store strings, ints or booleans as given, with null strings turned into "". The
 * private getString, getInt and getBoolean helpers check the stored type and return the default
 * when the value is absent or of another type.
 */
package com.caltadex.recordvtr8062.tool;

import com.caltadex.recordvtr8062.MyApplication;

/**
 * 应用设置, 存在 MyApplication 的 SharedPreferences 里(MyApplication.onCreate 之后可用)
 */
public class SharedPreferencesUtils {
    /**
     * These key strings are the names already in storage, so changing one makes saved values read
     * as defaults.
     */
    private static final String BLE_MAC = "ble_mac";
    private static final String SPP_MAC = "spp_mac";
    private static final String DEVICE_NAME = "device_name";
    private static final String FIRST_REC = "first_rec";
    private static final String FIRST = "first";
    private static final String FROM_LAN = "from_lan";
    private static final String TO_LAN = "to_lan";
    private static final String REC_TO_LAN = "rec_to_lan";
    private static final String REC_TRAN = "rec_tran";
    private static final String RECORD_TYPE = "record_type";
    private static final String MINUTE_ITEM = "minute_item";
    private static final String SHUTDOWN = "shutdown";

    /** 翻译语言默认英语(gen_language 的第 1 项) */
    private static final int DEFAULT_TO_LAN = 1;

    /** 录音笔的 BLE 地址 */
    public static String getBleMac() {
        return getString(BLE_MAC);
    }

    public static void setBleMac(String mac) {
        // Null is saved as "" here and in the other string setters. So getters return "" both when
        // a value was never set and when it was cleared with null.
        MyApplication.saveData(BLE_MAC, mac == null ? "" : mac);
    }

    /** 录音笔的经典蓝牙(SPP)地址 */
    public static String getSppMac() {
        return getString(SPP_MAC);
    }

    public static void setSppMac(String mac) {
        MyApplication.saveData(SPP_MAC, mac == null ? "" : mac);
    }

    /** 已连接录音笔的名称 */
    public static String getDeviceName() {
        return getString(DEVICE_NAME);
    }

    public static void setDeviceName(String name) {
        MyApplication.saveData(DEVICE_NAME, name == null ? "" : name);
    }

    /** 录音笔时钟是否已同步过 */
    public static boolean getFirstRec() {
        return getBoolean(FIRST_REC, false);
    }

    public static void setFirstRec(boolean first) {
        MyApplication.saveData(FIRST_REC, first);
    }

    /**
     * Only written here; this class has no reader for the "first" key.
     */
    public static void setFirst(boolean first) {
        MyApplication.saveData(FIRST, first);
    }

    /** 识别语言, rec_language 中的位置 */
    public static int getFromLan() {
        return getInt(FROM_LAN, 0);
    }

    public static void fromLan(int index) {
        MyApplication.saveData(FROM_LAN, index);
    }

    /** 实时翻译的目标语言, gen_language 中的位置 */
    public static int getToLan() {
        // An unset value gives DEFAULT_TO_LAN. getRecToLan shares that default but keeps its own
        // key, so the two targets change independently.
        return getInt(TO_LAN, DEFAULT_TO_LAN);
    }

    public static void toLan(int index) {
        MyApplication.saveData(TO_LAN, index);
    }

    /** 录音文件转写的目标语言, gen_language 中的位置 */
    public static int getRecToLan() {
        return getInt(REC_TO_LAN, DEFAULT_TO_LAN);
    }

    public static void recToLan(int index) {
        MyApplication.saveData(REC_TO_LAN, index);
    }

    /** 录音文件转写时是否显示译文 */
    public static boolean getRecTran() {
        return getBoolean(REC_TRAN, false);
    }

    public static void saveRecTran(boolean tran) {
        MyApplication.saveData(REC_TRAN, tran);
    }

    /** 录音质量, record_type 中的位置 */
    public static int getRecordType() {
        return getInt(RECORD_TYPE, 0);
    }

    public static void saveRecordType(int type) {
        MyApplication.saveData(RECORD_TYPE, type);
    }

    /** 背光时间, light_type 中的位置 */
    public static int getMinuteItem() {
        return getInt(MINUTE_ITEM, 0);
    }

    public static void saveMinuteItem(int item) {
        MyApplication.saveData(MINUTE_ITEM, item);
    }

    /** 自动关机是否打开 */
    public static boolean getShutdown() {
        return getBoolean(SHUTDOWN, false);
    }

    public static void saveShutdown(boolean shutdown) {
        MyApplication.saveData(SHUTDOWN, shutdown);
    }

    /**
     * A missing key returns "", and so does a stored non-String, such as an Integer written under
     * the same key.
     */
    private static String getString(String key) {
        Object value = MyApplication.getData(key, "");
        return value instanceof String ? (String) value : "";
    }

    /**
     * The instanceof check guards the unboxing: if to_lan held a String, getToLan would give 1
     * rather than throw.
     */
    private static int getInt(String key, int defValue) {
        Object value = MyApplication.getData(key, defValue);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    /**
     * The same rule applies for Boolean: any other type gives defValue.
     */
    private static boolean getBoolean(String key, boolean defValue) {
        Object value = MyApplication.getData(key, defValue);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }
}
