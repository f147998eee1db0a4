/*
 * Walks the root directory on a background thread for .txt files up to four levels down, sorts
 * them newest first and reads each into a TxtFileBean with its text, path, time and size. The
 * finished list goes to the Handler as msg.obj from doInBackground itself, on the worker thread,
 * not through onPostExecute.
 */
package com.caltadex.recordvtr8062.tool;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.recordvtr8062.bean.TxtFileBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 列出转写文本: root(Constant.mResultPath)及其子目录中的 .txt 文件, 例如 A/x.txt,
 * 卷名/A/x.txt, Record/x.txt; 新的在前. 总是以 what 发出 List&lt;TxtFileBean&gt;(可能为空)
 */
public class TxtListTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "TxtListTask";
    /** 最多向下找几层目录 */
    private static final int MAX_DEPTH = 4;

    private Handler mHandler;
    private String mRoot;
    private int what;

    public TxtListTask(Handler handler, String root, int what) {
        this.mHandler = handler;
        this.mRoot = root;
        this.what = what;
    }

    @Override
    protected String doInBackground(Void... voids) {
        List<TxtFileBean> list = new ArrayList<>();
        try {
            List<File> files = new ArrayList<>();
            if (mRoot != null) {
                // A null root skips the walk, so an empty list is still posted.
                collect(new File(mRoot), 0, files);
            }
            // Newest modification time first. Equal times fall back to ascending path so the order
            // is stable, e.g. two files both stamped 10:00 list as A/x.txt before B/x.txt.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    int c = Long.compare(f2.lastModified(), f1.lastModified());
                    return c != 0 ? c : f1.getPath().compareTo(f2.getPath());
                }
            });
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            for (File file : files) {
                // Reads each file's whole content here. An exception from any file ends the loop,
                // and the entries built so far are still posted.
                list.add(new TxtFileBean(file.getName(), FileUtils.readTxtContent(file.getPath()), file.getPath(),
                        format.format(new Date(file.lastModified())), formatSize(file.length())));
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e.getMessage());
        }
        Log.i(TAG, "获取完成...." + list.size());
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = list;
        mHandler.sendMessage(msg);
        return "";
    }

    private static void collect(File dir, int depth, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which ends that branch.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Root is depth 0, so root/a/b/c/d/x.txt is listed, but nothing inside d's
                // subdirectories is.
                if (depth < MAX_DEPTH) {
                    collect(child, depth + 1, out);
                }
            } else if (child.getName().toLowerCase(Locale.US).endsWith(".txt")) {
                out.add(child);
            }
        }
    }

    /** 文件大小, 例如 "512B", "1.2KB", "3.4MB" */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            // 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5KB". Locale.US keeps the decimal
            // point a dot.
            return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
    }
}
