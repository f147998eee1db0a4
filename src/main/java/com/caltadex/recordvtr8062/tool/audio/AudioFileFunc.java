/*
 * Holds the shared audio format, the recording state and the current file name, and maps a name to
 * its raw and WAV paths. Names come from the clock, with a numeric suffix added until neither path
 * exists yet.
 */
package com.caltadex.recordvtr8062.tool.audio;

import com.caltadex.recordvtr8062.tool.Constant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 手机录音的状态和文件名. 录音先写成原始 PCM(Constant.mRawPath 下, 不在 mTmpPath 里),
 * 结束时转成 Constant.mLocalPath 下同名的 WAV
 */
public class AudioFileFunc {
    /** 16kHz 单声道 16 位 */
    static final int SAMPLE_RATE = 16000;
    static final int CHANNELS = 1;
    static final int BITS = 16;

    /** 0 空闲, 1 录音中, 2 暂停 */
    public static volatile int isStatus = 0;
    /** 当前录音的文件名(不含扩展名), 由 AudioRecordFunc.initFile 设置 */
    public static volatile String AUIO_NAME;

    /**
     * 当前录音的原始 PCM 文件路径(上级目录已建好)
     */
    public static String getRawFilePath() {
        String name = AUIO_NAME;
        if (name == null) {
            name = newName();
            // Stored back so that later calls and the recorder agree on one name.
            AUIO_NAME = name;
        }
        return rawPath(name);
    }

    static String rawPath(String name) {
        // Created here so callers can open the raw file without checking the directory.
        File dir = new File(Constant.mRawPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name + ".raw").getPath();
    }

    static String wavPath(String name) {
        // This is plain concatenation, so mLocalPath must carry its own trailing separator.
        return Constant.mLocalPath + name + ".wav";
    }

    /**
     * 按当前时间取一个新名字, 例如 "20240131_142530"; 已有同名的录音时加 "_1", "_2"...
     */
    static String newName() {
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = base;
        for (int i = 1; new File(wavPath(name)).exists() || new File(Constant.mRawPath, name + ".raw").exists(); i++) {
            name = base + "_" + i;
        }
        return name;
    }
}
