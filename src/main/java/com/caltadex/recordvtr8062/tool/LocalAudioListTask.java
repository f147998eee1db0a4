/*
 * Builds the phone recording list off the main thread and hands it to a Handler. doInBackground
 * filters the local folder to WAV and MP3 files, sorts them newest first, turns each into a
 * RecordingFileBean through toBean, then posts one message whose obj is the list. toBean gets the
 * length from duration and looks for a matching transcript text file. A file that fails is logged
 * and left out rather than ending the scan.
 */
package com.caltadex.recordvtr8062.tool;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.recordvtr8062.bean.RecordingFileBean;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 列出手机录音(Constant.mLocalPath 下的 WAV 和 MP3), 新的在前. 有转写文本
 * (mResultPath + 所在目录名 + "/" + 文件名 + ".txt")的标为已转写并带上文本.
 * 总是以 what 发出 List&lt;RecordingFileBean&gt;(可能为空), 出错时也一样
 */
public class LocalAudioListTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "LocalAudioListTask";
    /**
     * Receives the result list. The message is sent from the worker thread, so the Handler's
     * Looper decides which thread handles it.
     */
    private Handler mHandler;
    private int what;

    public LocalAudioListTask(Handler handler, int what) {
        this.mHandler = handler;
        this.what = what;
    }

    @Override
    protected String doInBackground(Void... voids) {
        final List<RecordingFileBean> list = new ArrayList<>();
        try {
            File dir = new File(Constant.mLocalPath);
            // listFiles returns null when the folder is missing or unreadable, and that case
            // yields an empty list.
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName().toUpperCase(Locale.US);
                    return file.isFile() && (name.endsWith(".WAV") || name.endsWith(".MP3"));
                }
            });
            if (files != null) {
                List<File> sorted = new ArrayList<>();
                Collections.addAll(sorted, files);
                // Newest modification time comes first, and equal times fall back to descending
                // name. So a.wav and b.wav with the same time list as b.wav, then a.wav.
                Collections.sort(sorted, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        int c = Long.compare(f2.lastModified(), f1.lastModified());
                        return c != 0 ? c : f2.getName().compareTo(f1.getName());
                    }
                });
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                for (File file : sorted) {
                    try {
                        list.add(toBean(file, format));
                    } catch (Exception e) {
                        Log.e(TAG, "doInBackground: " + file.getPath() + " " + e.getMessage());
                    }
                }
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

    private RecordingFileBean toBean(File file, SimpleDateFormat format) {
        RecordingFileBean bean = new RecordingFileBean();
        String name = file.getName();
        bean.set_title(name);
        bean.set_path(file.getPath());
        bean.set_desTime(format.format(new Date(file.lastModified())));
        bean.set_longTime(Tool.toTime(duration(file)));
        // The filter guarantees a .wav or .mp3 suffix, so lastIndexOf finds a dot; for example
        // meet.01.wav gives the base meet.01.
        String baseName = name.substring(0, name.lastIndexOf('.'));
        // mResultPath is joined without a separator. For /x/Rec/a.wav the text file is mResultPath
        // + "Rec/a.txt", so that path must end with one.
        File txt = new File(Constant.mResultPath + file.getParentFile().getName() + "/" + baseName + ".txt");
        if (txt.isFile()) {
            bean.setTransfer(true);
            bean.set_resultPath(txt.getPath());
            bean.set_content(FileUtils.readTxtContent(txt.getPath()));
        }
        bean.setCheck(false);
        return bean;
    }

    /**
     * 时长(毫秒): WAV 读文件头, MP3 问系统的 MediaMetadataRetriever; 读不到为 0
     */
    private static long duration(File file) {
        if (file.getName().toUpperCase(Locale.US).endsWith(".WAV")) {
            return FileUtils.wavDurationMs(file);
        }
        // Retriever failures and a non-numeric duration both land in the catch and give 0. release
        // runs either way, and its own errors are dropped.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (Exception e) {
            Log.e(TAG, "duration: " + file.getPath() + " " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
