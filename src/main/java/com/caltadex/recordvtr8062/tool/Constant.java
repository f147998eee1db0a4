/*
 * Holds app-wide mutable static state shared between classes: recorder identity, connection and
 * mode flags, audio cut lengths, screen size, server addresses and storage directory paths. The
 * paths are computed once at class initialization, in declaration order, so each one builds on the
 * ones above it. Nothing here synchronizes access, and any class may write these fields directly.
 */
package com.caltadex.recordvtr8062.tool;

import android.os.Environment;

/**
 * 全局常量和状态
 */
public class Constant {
    /** 录音笔名称(大写) */
    public static final String DEVICE_NAME = "VTR8062";
    /** 已连接录音笔的经典蓝牙MAC */
    public static String BT_DEVICE_MAC = "";
    /** true 通过SPP发送指令, false 通过BLE */
    public static boolean IS_SPP = false;
    /** 录音笔已连接 */
    public static boolean isConnected = false;
    /** 手机音频未打开时不发送指令 */
    public static boolean noAudio = false;

    public static boolean sppConn = false;
    public static boolean isScan = false;
    public static boolean isHfp = false;
    public static boolean isRecord = false;
    public static boolean isPause = false;
    public static boolean isContinue = false;
    public static boolean isSpeech = false;
    public static boolean isPhone = false;
    public static boolean isSetting = false;
    public static boolean isForeground = false;
    public static boolean isOTGConnected = false;
    public static boolean isBtSco = false;
    public static boolean isLongAudio = false;
    /**
     * Written by BluetoothUtil.getConnectBt. It is false when the adapter is off or missing, or
     * when the MAC is null or malformed.
     */
    public static boolean SYSTRM_BT_CONNECT = false;
    /** true 全部语言用百度识别, false 普通话用云知声 */
    public static boolean isBdRec = true;

    /** 音频切割时长(秒) */
    public static int _TIME = 60;
    public static int CUT_TIME = 60;

    /** 屏幕高和宽 */
    public static int height = 0;
    public static int width = 0;

    /** 最后一次定位的地址 */
    public static String city = "";

    /** 语音识别上传地址 */
    public static String url = "http://translate.vendor.example/Asr/Handler.ashx";
    /** 识别引擎选择 */
    public static String recurl = "http://translate.vendor.example/Asr/Engine.ashx";

    /**
     * Evaluated once when the class loads. The derived paths are plain concatenations made at that
     * moment, so later changes to SD_PATH or LOCAL_OTG_PATH do not update them. For example, if
     * SD_PATH is X, mResultLocalPath is X/VTR8062/Text/Record/.
     */
    public static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** 录音笔文件拷贝到手机的目录 */
    public static String LOCAL_OTG_PATH = SD_PATH + "/" + DEVICE_NAME;
    /** 转写文本 */
    public static String mResultPath = LOCAL_OTG_PATH + "/Text/";
    /** 手机录音 */
    public static String mLocalPath = LOCAL_OTG_PATH + "/Record/";
    /** 手机录音的转写文本 */
    public static String mResultLocalPath = mResultPath + "Record/";
    /** 临时文件, 播放页面退出时整个删除 */
    public static String mTmpPath = LOCAL_OTG_PATH + "/Tmp/";
    /** 手机录音的原始PCM */
    public static String mRawPath = LOCAL_OTG_PATH + "/Raw/";
    public static String mAudioPath = "";
}
