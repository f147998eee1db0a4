/*
 * Groups static helpers that the rest of the app calls directly. It covers toasts routed to the
 * main thread through runOnMain and a lazily made Handler, conversion between byte arrays and
 * space-separated hex command text, and the recorder clock command from syncRecordTime. It also
 * covers network and free-space checks, FileProvider sharing, screen wake and keyguard release,
 * and a size-capped debug log guarded by LOG_LOCK. The static fields mainHandler and keyguardLock
 * are shared across calls and created on first use under the Tool.class lock.
 */
package com.caltadex.recordvtr8062.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 常用工具: 提示, 指令编解码, 网络和存储状态, 分享, 唤醒屏幕
 */
public class Tool {
    private static final String TAG = "Tool";

    /** 与清单中 FileProvider 的 authorities 相同 */
    private static final String FILE_PROVIDER = "com.caltadex.recordvtr8062.fileprovider";
    /** 可用空间低于 20MB 视为存储已满(一小时手机录音约 115MB, 录音中会再检查) */
    private static final long MIN_FREE_BYTES = 20L * 1024 * 1024;
    /** 调试日志文件, 超过 1MB 重新开始 */
    private static final String LOG_FILE = Constant.LOCAL_OTG_PATH + "/Log/log.txt";
    /**
     * write_log appends while the file is under this size. Once it reaches 1MB, the next call
     * truncates it and starts over with that one line.
     */
    private static final long MAX_LOG_BYTES = 1024L * 1024;
    /**
     * Serialises write_log so that one call's size check, open and write do not interleave with
     * another thread's.
     */
    private static final Object LOG_LOCK = new Object();

    /** 上传识别等后台任务的线程池 */
    public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);

    private static Handler mainHandler;
    /**
     * One lock object is kept for the process, so repeated wakeUpAndUnlock calls disable the same
     * keyguard lock rather than create new ones.
     */
    private static KeyguardManager.KeyguardLock keyguardLock;

    public static void showToast(final Context context, final String msg) {
        // A null context or text is dropped silently.
        if (context == null || msg == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 用应用的 Context 提示, 页面已关闭时也能用
     */
    public static void showToast(String msg) {
        showToast(MyApplication.getAppContext(), msg);
    }

    public static void showLengthToast(final Context context, final String msg) {
        if (context == null || msg == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On the main thread the runnable runs at once, in order with the caller; on any other thread
     * it is posted and runs later.
     */
    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        synchronized (Tool.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }

    /**
     * "AE 08 04 00 00 0C 00 BF" → 8 个字节. 以空白分隔, 每段一到两位十六进制;
     * 不合格的段跳过, 不抛异常, null 得到空数组
     */
    public static byte[] HexCommandtoByte(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // Trimming first stops leading blanks from making an empty first part. Parts of one or two
        // characters are kept: "AE 8 zz 123" gives AE and 08, because zz is not hex and 123 is too
        // long.
        String[] parts = hex.trim().split("\\s+");
        // Sized for the case where every part is valid, then copied down to the n bytes actually
        // parsed.
        byte[] tmp = new byte[parts.length];
        int n = 0;
        for (String part : parts) {
            if (part.length() < 1 || part.length() > 2) {
                continue;
            }
            // A single digit gets a high nibble of 0, so "8" becomes 0x08.
            int high = part.length() == 2 ? Character.digit(part.charAt(0), 16) : 0;
            int low = Character.digit(part.charAt(part.length() - 1), 16);
            if (high < 0 || low < 0) {
                continue;
            }
            // For example, "BF" gives 11 << 4 | 15 = 191, which the cast stores as byte -65.
            tmp[n++] = (byte) ((high << 4) | low);
        }
        byte[] out = new byte[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    /**
     * 字节转成两位大写十六进制, 以一个空格分隔, 例如 "EF 20 04 01 00 00 05 00 BF";
     * null 或空数组返回 null
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder(src.length * 3);
        for (int i = 0; i < src.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // The & 0xFF drops sign extension, so byte -65 prints as BF, not FFFFFFBF.
            builder.append(String.format(Locale.US, "%02X", src[i] & 0xFF));
        }
        return builder.toString();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 外部存储可用空间不足时为 true
     */
    public static boolean isSDCardFull() {
        File dir = new File(Constant.SD_PATH);
        // 目录还没建时看它所在的分区
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        // If no ancestor exists either, the result is true, the same as too little space.
        if (dir == null) {
            return true;
        }
        long usable = dir.getUsableSpace();
        Log.i(TAG, "isSDCardFull: 可用空间 " + usable);
        return usable < MIN_FREE_BYTES;
    }

    /**
     * 把本应用的任务移到前台(REORDER_TASKS)
     */
    public static void setTopApp(Context context) {
        if (context == null) {
            return;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            String packageName = context.getPackageName();
            // Looks at up to 100 tasks and moves the first one whose top activity is from this
            // package. Any exception is only logged.
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(100);
            if (tasks == null) {
                return;
            }
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.topActivity != null && packageName.equals(task.topActivity.getPackageName())) {
                    manager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    Log.i(TAG, "setTopApp: 移到前台 " + task.id);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setTopApp: " + e.getMessage());
        }
    }

    /**
     * 点亮屏幕并解除锁屏(WAKE_LOCK, DISABLE_KEYGUARD)
     */
    @SuppressWarnings("deprecation")
    public static void wakeUpAndUnlock() {
        Context context = MyApplication.getAppContext();
        if (context == null) {
            return;
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // isInteractive is used from API 20, and isScreenOn before it.
                boolean screenOn = Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn();
                if (!screenOn) {
                    // A wake lock is taken only when the screen is off. Its timeout releases it,
                    // so no release call is needed.
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "recordvtr8062:wakeup");
                    // 10 秒后自动释放
                    wakeLock.acquire(10 * 1000L);
                }
            }
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                // The keyguard lock is created once and disabled on every call.
                synchronized (Tool.class) {
                    if (keyguardLock == null) {
                        keyguardLock = km.newKeyguardLock("recordvtr8062");
                    }
                    keyguardLock.disableKeyguard();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "wakeUpAndUnlock: " + e.getMessage());
        }
    }

    /**
     * 把录音笔的时钟设为手机时间: AE 08 07 YY MO DD HH MI SS XX BF,
     * 每个值是十进制数的十六进制字节(YY = 年 % 100), XX 为 08 到 SS 共 8 个字节的异或
     */
    public static String syncRecordTime() {
        Calendar calendar = Calendar.getInstance();
        // There are eight values, each printed as two hex digits of its decimal value: minute 59
        // becomes 3B, and Calendar.MONTH counts from 0, hence the + 1. The checksum folds in all
        // eight, starting with 08 ^ 07 = 0F. The AE start byte and BF end byte are left out of it.
        int[] values = {
                0x08, 0x07,
                calendar.get(Calendar.YEAR) % 100,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)};
        int xor = 0;
        StringBuilder builder = new StringBuilder("AE");
        for (int v : values) {
            xor ^= v;
            builder.append(String.format(Locale.US, " %02X", v));
        }
        builder.append(String.format(Locale.US, " %02X", xor & 0xFF));
        builder.append(" BF");
        return builder.toString();
    }

    /**
     * 毫秒 → "HH:mm:ss", 与 FileUtils.toTime 相同
     */
    public static String toTime(long ms) {
        return FileUtils.toTime(ms);
    }

    /**
     * name 在 names 中的位置, 没有时为 0
     */
    public static int getLangValue(String[] names, String name) {
        // Index 0 is returned both for a match on the first name and for no match, so callers
        // cannot tell them apart.
        if (names == null || name == null) {
            return 0;
        }
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 识别语言(rec_language 的位置) → 翻译服务的语言代码: 普通话和四川话都是中文
     */
    public static String getTranValue(int recIndex) {
        // Only 1 and 3 map to other codes. 0, 2 and any other value, such as 7 or -1, give
        // cmn-Hans-CN.
        switch (recIndex) {
            case 1:
                return "en-US";
            case 3:
                return "yue-Hant-HK";
            case 0:
            case 2:
            default:
                return "cmn-Hans-CN";
        }
    }

    public static void shareTxtFile(Context context, File file) {
        shareFile(context, file, "text/plain");
    }

    public static void shareAudioFile(Context context, File file) {
        String name = file == null ? "" : file.getName().toLowerCase(Locale.US);
        String type;
        if (name.endsWith(".mp3")) {
            type = "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            type = "audio/x-wav";
        } else {
            type = "audio/*";
        }
        shareFile(context, file, type);
    }

    private static void shareFile(Context context, File file, String type) {
        if (context == null || file == null || !file.exists()) {
            return;
        }
        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and sharing is then skipped.
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "shareFile: 无法分享 " + file.getPath() + " " + e.getMessage());
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData and the read flag let the receiving app open the content URI; the flag is
        // set on the chooser too.
        send.setClipData(ClipData.newRawUri(file.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, context.getString(R.string.tool_share_to));
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "shareFile: " + e.getMessage());
        }
    }

    /**
     * 手机厂商, 例如 "Xiaomi", "Meizu"; 不为 null
     */
    public static String getMobileBrand() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /**
     * 调试日志: 写 logcat 并追加到 VTR8062/Log/log.txt; 出错时忽略
     */
    public static void write_log(String msg) {
        // Logcat gets the line even when the file write fails.
        Log.d(TAG, "write_log: " + msg);
        synchronized (LOG_LOCK) {
            Writer writer = null;
            // Any Throwable from opening or writing is logged and swallowed, so write_log never
            // throws into its caller.
            try {
                File file = new File(LOG_FILE);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    return;
                }
                // At or over MAX_LOG_BYTES the stream opens in overwrite mode. A missing file has
                // length 0, so it is opened for append, which creates it.
                boolean append = file.length() < MAX_LOG_BYTES;
                writer = new OutputStreamWriter(new FileOutputStream(file, append), Charset.forName("UTF-8"));
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + msg + "\n");
            } catch (Throwable e) {
                Log.e(TAG, "write_log: " + e.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
