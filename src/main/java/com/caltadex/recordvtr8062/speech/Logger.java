/*
 * Sends each log line to Android's Log at INFO or ERROR level and, when a Handler is set, also as
 * a Message whose obj is the text with a level prefix. Both outputs stop while ENABLE is false.
 * write_log is separate: it ignores ENABLE and appends the text with a time of day to a daily file
 * under TEST_FILE_PATH.
 */
package com.caltadex.recordvtr8062.speech;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义的日志工具类
 *
 */
public class Logger {

    private static boolean ENABLE = true;

    private final static String TAG = "Logger";

    //基本sd卡目录路径
    public final static String BASE_SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    //项目中保存日志的根目录
    public final static String TEST_FILE_PATH = BASE_SD_PATH + "/VTR8060/log/";

    private static final String INFO = "INFO";

    private static final String ERROR = "ERROR";

    /**
     * Static and shared by all callers; setHandler(null) stops the forwarding.
     */
    private static Handler handler = null;

    /**
     * Static, so one formatter is shared by every write_log call.
     */
    static SimpleDateFormat sDateFormatYMD = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * "HH" is the 24-hour clock, so morning and evening times differ.
     */
    static SimpleDateFormat sDateFormatHMS = new SimpleDateFormat("HH:mm:ss");


    public static void info(String info) {
        info(TAG, info);
    }

    public static void info(String tag, String info) {
        log(INFO, tag, info);
    }

    public static void error(String info) {
        error(TAG, info);
    }

    public static void error(String tag, String info) {
        log(ERROR, tag, info);
    }

    public static void setHandler(Handler handler) {
        Logger.handler = handler;
    }

    /**
     * The Handler text carries the level but not the tag, and what stays 0; e.g. error("x") sends
     * "[ERROR]x\n".
     */
    private static void log(String level, String tag, String info) {
        if (!ENABLE) {
            return;
        }
        if (level.equals(INFO)) {
            Log.i(tag, info);
        } else if (level.equals(ERROR)) {
            Log.e(tag, info);
        }

        if (handler != null) {
            Message msg = Message.obtain();
            msg.obj = "[" + level + "]" + info + "\n";
            handler.sendMessage(msg);
        }
    }

    /**
     * 设置成 enable=false 就不再向控制台输出日志信息
     *
     * @param enable 是否输出日志
     */
    public static void setEnable(boolean enable) {
        ENABLE = enable;
    }

    /**
     * Appends to one file per day, named log_yyyy-MM-dd.txt; any I/O failure is silently dropped,
     * and the writer is closed either way.
     */
    public static void write_log(String msg) {
        try {
            File pathFile = new File(TEST_FILE_PATH);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            // The name follows the current local date, so lines written after midnight go to a new
            // file.
            String logFilePath = TEST_FILE_PATH + "log_" + sDateFormatYMD.format(new Date()) + ".txt";
            File file = new File(logFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Each line is written after a newline, so a new file starts with an empty line.
            String logLine = sDateFormatHMS.format(new Date())
                    + "-->" + msg;
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write("\n" + logLine);
            } finally {
                writer.close();
            }
        } catch (Exception e) {

        }
    }

}
