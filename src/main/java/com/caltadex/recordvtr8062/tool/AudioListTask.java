/*
 * Finds the recordings folder and posts every MP3/WAV file in its subfolders to the Handler as
 * RecordingFileBean entries, newest first. doInBackground first looks under /storage for the first
 * volume with a VOICE folder and stores that path in the shared static Constant.mAudioPath. It
 * then lists each subfolder's audio files with modification time, duration and whether a matching
 * transcript exists. The sorted list goes out as a Message with the constructor's what code, or
 * code 11 is sent when the audio folder is missing.
 */
package com.caltadex.recordvtr8062.tool;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.recordvtr8062.bean.RecordingFileBean;
import com.zlm.hp.audio.utils.AudioUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioListTask extends AsyncTask<Void,Void,String>{
    private static final String TAG = "AudioListTask";
    private Handler mHandler;

    private int what;
    public AudioListTask(Handler handler,int what){
        this.mHandler = handler;
        this.what = what;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        //扫描文件
        Log.i("alen", "开始获取...." + Constant.SD_PATH);
        List<RecordingFileBean> list = new ArrayList<RecordingFileBean>();
        File file = new File("/storage");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                // The loop stops at the first volume, in listFiles order, that holds VOICE. If
                // none does, Constant.mAudioPath keeps whatever value it already had, and that
                // value is scanned below.
                for (int i = 0 ; i < files.length ; i++) {
                    File volume = files[i];
                    if (volume.isDirectory()) {
                        File voice = new File(volume.getPath() + "/VOICE/");
                        if (voice.exists()) {
                            Constant.mAudioPath = voice.getPath();
                            break;
                        }
                    }
                }
            }
        }

        File audioDir = new File(Constant.mAudioPath);
        if (audioDir.exists()  && !TextUtils.isEmpty(Constant.mAudioPath)) {
            File[] files = audioDir.listFiles();
            if (files != null && files.length > 0) {
                for(File folder : files){
                    if(folder.isDirectory()){
                        // Every subfolder is scanned, not only A–D, and the extension check is
                        // case-insensitive.
                        File[] mp3s = folder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.getName().toUpperCase().endsWith(".MP3") || file.getName().toUpperCase
                                        ().endsWith(".WAV");
                            }
                        });
                        if(mp3s != null && mp3s.length > 0){
                            for (File mp3 : mp3s){
                                RecordingFileBean bean = new RecordingFileBean();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(mp3.lastModified());
                                String desTime  = formatter.format(cal.getTime());
                                bean.set_title(mp3.getName());
                                bean.set_desTime(desTime);
                                bean.set_path(mp3.getPath());
                                // There is no MediaPlayer fallback here, so a reported duration of
                                // 0 is formatted as is.
                                long duration = AudioUtil.getAudioFileReaderByFilePath(mp3.getPath()).read(mp3).getDuration();
                                bean.set_longTime(Tool.toTime(duration));

                                String name = mp3.getName();
                                String baseName = name.substring(0, name.lastIndexOf("."));
                                // The transcript path is mResultPath plus the subfolder name and
                                // base name, so A/r1.mp3 maps to mResultPath+"A/r1.txt". Only the
                                // flag and the path are set, not the text.
                                File resultFile = new File(Constant.mResultPath + mp3.getParentFile().getName() + "/" + baseName + ".txt");
                                if(resultFile.exists()){
                                    bean.setTransfer(true);
                                    bean.set_resultPath(resultFile.getPath());
                                }

                                bean.setCheck(false);
                                list.add(bean);
                            }

                        }

                    }
                }
            }

            // desTime is compared as a string in descending order. Its fields are zero-padded and
            // ordered from year down, so string order matches time order and the newest file comes
            // first.
            Collections.sort(list, new Comparator<RecordingFileBean>() {
                @Override
                public int compare(RecordingFileBean file1, RecordingFileBean file2) {
                    return file2.get_desTime().compareTo(file1.get_desTime());
                }
            });

            Log.i("alen", "获取完成...." + list.size());
            Message msg = new Message();
            msg.what = what;
            msg.obj = list;
            mHandler.sendMessage(msg);
        }else{
            // A missing folder or empty audio path sends only code 11, with no list.
            mHandler.sendEmptyMessage(11);
        }
        return "";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
